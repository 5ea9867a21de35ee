/*
 * Base for the app's fragments: it inflates the layout tied to the class, then calls a fixed chain
 * of empty hooks that subclasses override, and turns pager visibility changes into show and hide
 * hook groups. All accessors reach the same host activity, which is assumed to be an
 * AccountActivity; a different host makes the cast throw ClassCastException. The show and hide
 * groups run only while the view exists and only when visibility changes, so each fires once per
 * change.
 */
package com.ll100.leaf.ui.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import app.annotation.VersionResolver

import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.base.Layer

abstract class BaseFragment : Fragment() {

    // The host is always an AccountActivity; every accessor below casts the same activity.
    val baseActivity: AccountActivity
        get() = activity as AccountActivity

    /**
     * The aliases below all return baseActivity; none of them checks attachment, and when the
     * fragment is detached, activity is null and the cast throws.
     */
    val userBaseActivity: AccountActivity
        get() = baseActivity

    val requestActivity3: AccountActivity
        get() = baseActivity

    fun baseActivity(): AccountActivity = baseActivity

    // Named apart on the JVM, where it would clash with the getter of baseActivity.
    @JvmName("fetchBaseActivity")
    fun getBaseActivity(): AccountActivity = baseActivity

    /**
     * requireActivity throws IllegalStateException when the fragment is not attached, before the
     * cast is reached.
     */
    fun requireBaseActivity(): AccountActivity = requireActivity() as AccountActivity

    fun requireAccountActivity(): AccountActivity = requireBaseActivity()

    fun hostActivity(): AccountActivity = baseActivity

    fun activity(): AccountActivity = baseActivity

    // The signed-in account; requireAccount throws AccountInvalidException when there is none.
    val userProfile: UserProfile
        get() = baseActivity.requireAccount()

    fun currentAccount(): UserProfile = baseActivity.requireAccount()

    /**
     * Null until onCreateView has returned a view, and again after the view is destroyed.
     */
    val rootView: View?
        get() = view

    /**
     * Returns the whole fragment view, the same as rootView.
     */
    fun headerView(): View? = view

    /**
     * True while the fragment has its view, so work that touches views may run; a caller that
     * gets false waits for the setup hooks, which run once the view exists.
     */
    fun isReady(): Boolean = view != null

    fun isReadyToLoad(): Boolean = isReady()

    /**
     * Shown through the host activity, so this needs the fragment attached.
     */
    fun alert(error: Throwable) {
        baseActivity.showError(error)
    }

    /**
     * The layer of the bucket named in the arguments; missing ids are written into the arguments,
     * so a recreated fragment reads the same layer.
     */
    fun argumentReader(): Layer {
        return baseActivity.bucketManager.getLayer(requireArguments())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout comes from the class's version tag, the same lookup BaseActivity makes.
        val resourceId = VersionResolver.versionOf(this)
        if (resourceId != null) {
            return inflater.inflate(resourceId, container, false)
        }
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    /*
     * Hook order. All run from onViewCreated, when the inflated view is set, so views bound with
     * kotterknife's bindView resolve in every hook:
     *   1. arguments: readArguments, bindArguments, loadArguments;
     *   2. views: initViews, initView, setupView, setupViews, setupContent, setupPage, initPage,
     *      renderPage, renderContent, setup, setupData, initData, loadTestPaper,
     *      initArgumentsAndViews, onInitialize, onReady;
     *   3. page shown, if the user sees the page: onPageVisible, refreshView, checkCompletion,
     *      onConfirm.
     * A FragmentPagerAdapter moving its current page calls setUserVisibleHint: group 3 runs again
     * when the page comes back, and onPageHidden, onPageInvisible, onSuspend, onReset when it
     * leaves. A fragment outside a pager keeps the hint true, so group 3 runs once after setup.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        readArguments()
        bindArguments()
        loadArguments()

        initViews()
        initView()
        setupView()
        setupViews()
        setupContent()
        setupPage()
        initPage()
        renderPage()
        renderContent()
        setup()
        setupData()
        initData()
        loadTestPaper()
        initArgumentsAndViews()
        onInitialize()
        onReady()

        // Checked after all setup hooks, so the show hooks see views that setup has already
        // filled.
        if (userVisibleHint) {
            showPage()
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        // Read before super stores the new value, so a repeated call with the same hint is ignored
        // below.
        val wasVisible = userVisibleHint
        super.setUserVisibleHint(isVisibleToUser)
        // Before the view exists the hint is only stored; onViewCreated reads it.
        if (view == null || wasVisible == isVisibleToUser) {
            return
        }
        if (isVisibleToUser) {
            showPage()
        } else {
            hidePage()
        }
    }

    /**
     * Called only from onViewCreated and from a visibility change once the view exists.
     */
    private fun showPage() {
        onPageVisible()
        refreshView()
        checkCompletion()
        onConfirm()
    }

    /**
     * Called only when the hint turns false while the view exists; the hooks run in this fixed
     * order.
     */
    private fun hidePage() {
        onPageHidden()
        onPageInvisible()
        onSuspend()
        onReset()
    }

    /**
     * Every hook below is empty by default, so a subclass overrides only those it needs and need
     * not call super.
     */
    protected open fun readArguments() {
    }

    protected open fun bindArguments() {
    }

    protected open fun loadArguments() {
    }

    protected open fun initViews() {
    }

    protected open fun initView() {
    }

    protected open fun setupView() {
    }

    protected open fun setupViews() {
    }

    protected open fun setupContent() {
    }

    protected open fun setupPage() {
    }

    protected open fun initPage() {
    }

    protected open fun renderPage() {
    }

    protected open fun renderContent() {
    }

    protected open fun setup() {
    }

    protected open fun setupData() {
    }

    protected open fun initData() {
    }

    protected open fun loadTestPaper() {
    }

    protected open fun initArgumentsAndViews() {
    }

    protected open fun onInitialize() {
    }

    protected open fun onReady() {
    }

    protected open fun onPageVisible() {
    }

    protected open fun refreshView() {
    }

    protected open fun checkCompletion() {
    }

    protected open fun onConfirm() {
    }

    protected open fun onPageHidden() {
    }

    protected open fun onPageInvisible() {
    }

    protected open fun onSuspend() {
    }

    protected open fun onReset() {
    }
}

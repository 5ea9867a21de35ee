/*
 * Gives activities a common base that fixes orientation, loads the layout with a night-mode
 * overlay on top, wires an optional toolbar, and then hands control to subclasses through onReady.
 * onCreate runs lockOrientation before super.onCreate, then setupContentView and setupToolbar, and
 * only then calls onReady inside app.runIfPresent. One currentDialog field is shared by
 * showDialog, dismissDialog and onDestroy, so each new dialog replaces the one tracked before it.
 * Error and message helpers return Observables that emit the pressed button index on confirmation;
 * callers subscribe to chain finish or logout after the user taps OK.
 */
package com.ll100.leaf.base

import android.app.AlertDialog
import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.jaeger.library.StatusBarUtil
import app.annotation.VersionResolver
import com.ll100.bang_english.R

import com.ll100.leaf.client.AccountInvalidException
import com.ll100.leaf.client.ClientUnauthorizedException
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.client.TokenRevoke
import com.ll100.leaf.ui.common.widget.OverlayView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

import kotterknife.bindOptionalView

import timber.log.Timber

import java.io.IOException

abstract class BaseActivity : BaseActivity2() {
    lateinit var nightModeView: OverlayView

    /**
     * Optional bindings are null when the layout lacks the id; setMenuTitle and setMenuAction
     * dereference menuButton with !!, so layouts that call them must contain toolbar_menu.
     */
    val menuButton: TextView? by bindOptionalView(R.id.toolbar_menu)
    val toolbarTitle: TextView? by bindOptionalView(R.id.toolbar_title)
    val toolbar: Toolbar? by bindOptionalView(R.id.toolbar)

    /**
     * On API 26 orientation is left unspecified; otherwise screens of 7 inches or less are locked
     * to portrait and larger ones stay free, e.g. a 4.6-inch phone gets portrait and a 10-inch
     * tablet does not.
     */
    open protected fun lockOrientation() {
        // 如果是android 8.0
        if (Build.VERSION.SDK_INT == 26) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else if (screenInches <= 7) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        // Lets the window draw the system bar backgrounds itself on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    private var currentDialog: Dialog? = null

    private var lastBackPressTime = 0L

    /**
     * Two presses within 2000 ms send the user to the home screen instead of finishing: a press at
     * t=0 shows the toast, one at t=1500 launches home, and one at t=2500 would only show the
     * toast again.
     */
    fun handleBackPress() {
        val now = System.currentTimeMillis()
        if (now - lastBackPressTime > 2000) {
            val toast = Toast.makeText(this, "再按一次返回键退出", Toast.LENGTH_SHORT)
            toast.show()
            lastBackPressTime = now
        } else {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startActivity(startMain)
        }
    }

    protected fun getCurrentDialog(): Dialog? {
        return currentDialog
    }

    protected open fun setupContentView() {
        // A null layout id skips setContentView, leaving any content a subclass set; nightModeView
        // is still created because onResume uses it unconditionally.
        val resourceId = VersionResolver.versionOf(this)
        nightModeView = OverlayView(this)
        if (resourceId != null) {
            setContentView(resourceId)
        }
        val contentView = findViewById<View>(android.R.id.content)
        if (contentView !is ViewGroup) {
            return
        }
        // The overlay is added only when the content frame already has a child, so it is stacked
        // above the layout rather than standing alone.
        if (contentView.getChildAt(0) == null) {
            return
        }
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        addContentView(nightModeView, layoutParams)
    }

    protected fun setCurrentDialog(dialog: Dialog?) {
        currentDialog = dialog
    }

    /**
     * Does nothing once the activity is finishing or destroyed; the dialog is cancelled on the UI
     * thread but currentDialog keeps its reference.
     */
    fun dismissDialog() {
        this?.apply {
            if (this.isFinishing) {
                return@apply
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this.isDestroyed) {
                return@apply
            }
            if (currentDialog != null && currentDialog!!.isShowing) {
                runOnUiThread {
                    currentDialog!!.cancel()
                }
            }
        }

    }

    fun hideKeyboard() {
        val imm = applicationContext
            .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm.isActive) {
            imm.hideSoftInputFromWindow(window.decorView.windowToken, 2)
        }
    }

    fun isFinishingOrDestroyed(): Boolean {
        return isFinishing || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed
    }

    /**
     * Orientation is requested before super.onCreate; an AccountInvalidException from onReady is
     * shown to the user and leads to logout, while other exceptions propagate.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        lockOrientation()

        super.onCreate(savedInstanceState)

        setupContentView()
        setupToolbar()

        app.runIfPresent {
            try {
                onReady(savedInstanceState)
            } catch (exception: AccountInvalidException) {
                showExceptionAndLogout(exception)
            }
        }
    }

    /**
     * When called on the UI thread, runOnUiThread runs at once, so the old dialog is cancelled
     * before the new one is shown and recorded.
     */
    fun showDialog(dialog: Dialog) {
        if (this.isFinishing) {
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && this.isDestroyed) {
            return
        }
        runOnUiThread {
            dismissDialog()
            dialog.show()
            setCurrentDialog(dialog)
        }
    }

    protected open fun onReady(savedInstanceState: Bundle?) {

    }

    /**
     * A dialog still showing is dismissed before super.onDestroy so its window does not outlive
     * the activity.
     */
    override fun onDestroy() {
        if (currentDialog != null && currentDialog!!.isShowing) {
            currentDialog!!.dismiss()
        }

        super.onDestroy()
    }

    /**
     * Only acts when the layout has a toolbar; the built-in title is hidden because toolbarTitle
     * carries it, and the up arrow routes to onBackPressed.
     */
    protected fun setupToolbar() {
        if (toolbar != null) {
            setSupportActionBar(toolbar)

            supportActionBar!!
                .setDisplayHomeAsUpEnabled(true)
            supportActionBar!!
                .setDisplayShowTitleEnabled(false)

            toolbar!!.setNavigationOnClickListener { onBackPressed() }
        }
    }

    fun setToolbarTitle(title: String) {
        // A toolbar must be bound; the centred title view, when the layout has one, shows the title
        // in its place.
        if (toolbarTitle == null) toolbar!!.title = title
        toolbarTitle?.text = title
    }

    protected fun setMenuTitle(menuTitle: String) {
        menuButton!!.visibility = View.VISIBLE
        menuButton!!.text = menuTitle
    }

    protected fun setMenuAction(menuTitle: String, onClickListener: View.OnClickListener) {
        menuButton!!.visibility = View.VISIBLE
        menuButton!!.text = menuTitle
        menuButton!!.setOnClickListener(onClickListener)
    }

    /**
     * Logs every error. For ClientUnauthorizedException it returns an empty Observable, so
     * subscribers get completion but no item and their onNext actions (finish, logout) never run
     * on that path.
     */
    fun handleError(error: Throwable): Observable<Int> {
        Timber.e(error, "alertErrorWithCallback")
        if (error is ClientUnauthorizedException) {
            // Once the message is confirmed, sign out and go back to the session screen
            showMessageDialog(error.message!!).subscribe {
                session.logout()
                val intent = Intent(
                    this,
                    Class.forName(
                        "com.ll100.leaf.ui.common.account.SessionActivity"
                    )
                )
                startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                )
            }
            return Observable.empty<Int>()
        }
        // Other errors show a one-button dialog whose Observable emits once on OK.
        return showMessageDialog(describeError(error))
    }

    /**
     * IOException maps to a network-failure text; anything else uses its message, or the
     * exception's string form when the message is null.
     */
    fun describeError(error: Throwable): String {
        return if (error is IOException) {
            "网络链接失败, 请稍后重试"
        } else {
            error.message ?: "未知错误 $error"
        }
    }

    /**
     * The activity finishes only after the user confirms; errors from the dialog stream are
     * ignored.
     */
    fun showErrorAndFinish(error: Throwable) {
        handleError(error).subscribe(
            {
                finish()
            },
            {
            }
        )
    }

    fun showExceptionAndLogout(exception: Throwable) {
        handleError(exception).subscribe {
            logout()
        }
    }

    /**
     * The token revoke request runs with a progress dialog; doAfterTerminate performs local
     * logout, closes the dialog and finishes whether the request succeeded or failed, and the
     * empty onError keeps failures from being rethrown.
     */
    fun logout() {
        showProgress("正在退出")
        request(
            TokenRevoke().apply {
                setTokenHolder(session.tokenHolder)
                addToken()
            }
        ).observeOn(
            AndroidSchedulers.mainThread()
        ).doAfterTerminate {
            session.logout()
            dismissDialog()
            val intent = Intent(
                this,
                Class.forName(
                    "com.ll100.leaf.ui.common.account.SessionActivity"
                )
            )
            // The session screen is started only when preferences.enabled is false; this
            // activity finishes in either case.
            if (!preferences.enabled) {
                val activity = this
                activity.startActivity(
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
                )
            }
            finish()
        }.subscribe(
            {
            },
            {
            }
        )
    }

    fun showMessageAndFinish(message: String) {
        showMessageDialog(message).subscribe(
            {
                finish()
            },
            {
            }
        )
    }

    fun showError(error: Throwable) {
        handleError(error).subscribe(
            {
            },
            {
            }
        )
    }

    /**
     * Diagonal in inches from pixel size over dpi per axis: 1080×1920 at 480 dpi gives 2.25 and 4
     * inches, so sqrt(5.0625 + 16) ≈ 4.59.
     */
    val screenInches: Double
        get() {
            val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val defaultDisplay = wm.defaultDisplay
            defaultDisplay.getSize(Point())
            val dm = DisplayMetrics()
            defaultDisplay.getMetrics(dm)

            val x = Math.pow((dm.widthPixels / dm.xdpi).toDouble(), 2.0)
            val y = Math.pow((dm.heightPixels / dm.ydpi).toDouble(), 2.0)
            var screenDiagonal = Math.sqrt(x + y) // 屏幕尺寸

            return screenDiagonal
        }

    val session: AccountManager
        get() = app.accountManager

    fun setStatusBarColor(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            StatusBarUtil.setColor(this, color)
        }
    }

    val preferences: AppConfig2
        get() = app.settings

    val themeSettings: ThemeStore
        get() = app.themeStore

    /**
     * Reapplies the anti-blue-light setting on every resume, so a change made elsewhere shows when
     * the user returns.
     */
    override fun onResume() {
        super.onResume()
        nightModeView.setOverlayShown(preferences.antiBlueLight)
    }

    val userProfile: TokenHolder
        get() = app.tokenHolder

    /**
     * The dialog is built on the UI thread and then tracked through showDialog.
     */
    fun showAlertDialog(builder: AlertDialog.Builder) {
        runOnUiThread {
            val dialog = builder.create()
            showDialog(dialog)
        }
    }

    /**
     * Cold Observable: each subscription shows a new non-cancelable dialog. Cancel completes
     * without an item; the action button emits the button's which value and completes.
     */
    fun confirm(title: String, message: String, action: String, cancel: String): Observable<Int> {
        return Observable.create<Int> { emitter ->
            with(AlertDialog.Builder(this)) {
                setCancelable(false)
                setTitle(title)
                setMessage(message)
                setNegativeButton(cancel) { _, _ -> emitter.onComplete() }
                setPositiveButton(action) { _, i ->
                    emitter.onNext(i)
                    emitter.onComplete()
                }
            }.also {
                showAlertDialog(it)
            }
        }
    }

    /**
     * A non-cancelable progress dialog replaces the current one; it stays until dismissDialog or
     * another showDialog.
     */
    fun showProgress(message: String) {
        runOnUiThread {
            val dialog = ProgressDialog(this)
            dialog.setCancelable(false)
            dialog.setMessage(message)
            showDialog(dialog)
        }
    }

    /**
     * The title is set only when given; OK emits the button's which value and completes, and the
     * dialog cannot be dismissed any other way.
     */
    fun showMessageDialog(message: String, title: String? = null): Observable<Int> {
        return Observable.create<Int> { emitter ->
            with(AlertDialog.Builder(this)) {
                setCancelable(false)
                setMessage(message)
                title?.also {
                    setTitle(title)
                }
                setPositiveButton("确定") { _, i ->
                    emitter.onNext(i)
                    emitter.onComplete()
                }
            }.also {
                showAlertDialog(it)
            }
        }
    }

    /**
     * Fire-and-forget: the result of the OK press is not used.
     */
    fun showMessage(message: String, title: String? = null) {
        showMessageDialog(message, title).subscribe()
    }
}

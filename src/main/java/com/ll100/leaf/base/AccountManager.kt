/*
 * Holds the signed-in UserProfile and the per-account data layered over SharedPreferences, an
 * in-memory MapStorage and RxCache instances. Values in persistentStore and cacheStorage sit under
 * the "cache." key prefix in preferences. Caches built on memoryCache use a NoOpStorage backing.
 * Most caches fetch through ApiClient in their defaultAction, and the subjects fetch reads the
 * stored account, so accountPref must be set before it runs. login, switchAccount and logout
 * change the stored account or clear state, then notify registered AccountListener objects in the
 * order they were added.
 */
package com.ll100.leaf.base

import android.content.SharedPreferences
import app.storage.CachedStorage
import app.storage.MapStorage
import app.storage.NoOpStorage
import app.storage.PrefixedStorage
import app.storage.SharedPreferencesStorage
import com.google.gson.reflect.TypeToken
import com.ll100.leaf.UnitKey
import com.ll100.leaf.account.Teachership as TeachershipV3
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.TeachershipListRequest
import com.ll100.leaf.client.ApiClient
import com.ll100.leaf.client.ClazzList
import com.ll100.leaf.client.GradeListRequest
import com.ll100.leaf.client.SubjectsByGrade
import com.ll100.leaf.client.TeacherSubjects
import com.ll100.leaf.client.TeachershipsRequest
import com.ll100.leaf.client.TokenHolder
import com.ll100.leaf.model.Grade
import com.ll100.leaf.model.SchoolClass
import com.ll100.leaf.model.Subject
import com.ll100.leaf.model.Teachership
import com.ll100.leaf.model.Textbook
import com.ll100.leaf.utils.GsonConverter
import com.ll100.leaf.utils.ParameterizedTypeImpl
import com.ll100.leaf.utils.RxCache
import java.lang.reflect.Type
import java.util.Date

class AccountManager(private val leafClient: ApiClient, sharedPreferences: SharedPreferences, val tokenHolder: TokenHolder) {
  /**
   * acceptPrivacyRevisionPref is the only property written through prefStorage directly, and
   * clearCaches never calls clear on prefStorage itself.
   */
  private val prefStorage = SharedPreferencesStorage(sharedPreferences)
  private val memoryStorage = MapStorage()
  private val memoryCache = NoOpStorage()
  private val cacheStorage = PrefixedStorage(prefStorage, "cache.")
  private val persistentStore = CachedStorage(cacheStorage)

  private val lifecycleListeners = ArrayList<AccountListener>()

  /**
   * get() returns null until login or switchAccount stores a profile.
   */
  val accountPref = persistentStore.property("account", GsonConverter(UserProfile::class.java))

  val subjectsCache = RxCache<ArrayList<Subject>>(cacheStorage, "subjects", ParameterizedTypeImpl(ArrayList::class.java, arrayOf<Type>(Subject::class.java)), 1).also {
    it.defaultAction = {
      val account = accountPref.get()!!

      if (account.isStudent) {
        leafClient.execute(SubjectsByGrade().apply {
          prepare()
          // The grade falls back in order. A student whose primary class has a grade code uses
          // that code. Without a class, the profile's primary grade code is used, and without
          // either, Grade.defaultGradeCode(). studentExtra must be non-null here.
          setGrade(account.studentExtra!!.primaryClazz?.gradeCode ?: account.primaryGrade?.code ?: Grade.defaultGradeCode())
        })
      } else {
        leafClient.execute(TeacherSubjects().apply { prepare() })
      }
    }
  }

  val gradesCache = RxCache<ArrayList<Grade>>(memoryCache, "grades", ParameterizedTypeImpl(ArrayList::class.java, arrayOf<Type>(Grade::class.java)), 7).also {
    it.defaultAction = {
      leafClient.execute(GradeListRequest().apply { prepare() })
    }
  }

  val clazzsCache = RxCache<ArrayList<SchoolClass>>(memoryCache, "clazzs", ParameterizedTypeImpl(ArrayList::class.java, arrayOf<Type>(SchoolClass::class.java)), 3).also {
    it.defaultAction = {
      leafClient.execute(ClazzList().apply { prepare() })
    }
  }

  init {
    RxCache<ArrayList<Teachership>>(memoryCache, "teacherships", ParameterizedTypeImpl(ArrayList::class.java, arrayOf<Type>(Teachership::class.java)), 3).also {
      it.defaultAction = {
        leafClient.execute(TeachershipsRequest().apply { prepare() })
      }
    }
  }

  val teachershipsV3Cache = RxCache<ArrayList<TeachershipV3>>(memoryCache, "teachershipsV3", ParameterizedTypeImpl(ArrayList::class.java, arrayOf<Type>(TeachershipV3::class.java)), 3).also {
    it.defaultAction = {
      leafClient.execute(TeachershipListRequest().apply { prepare() })
    }
  }

  val lastSearchSchoolbooksCache =
    RxCache<ArrayList<Textbook>>(memoryCache, "last_search_schoolbooks", ParameterizedTypeImpl(ArrayList::class.java, arrayOf<Type>(Textbook::class.java)), 3)

  /**
   * Selection indexes live only in memoryStorage, not in preferences, and clearCaches empties
   * them.
   */
  val selectGradeIndexPref = memoryStorage.property("selectGradeIndex", GsonConverter(Int::class.javaPrimitiveType!! ))
  val selectSemesterIndexPref = memoryStorage.property("selectSemesterIndex", GsonConverter(Int::class.javaPrimitiveType!! ))
  val selectedSchoolbookIdsCache =
    RxCache<Long>(memoryCache, "selectedSchoolbookIds", ParameterizedTypeImpl(Long::class.java, arrayOf<Type>()), 3)

  val acceptPrivacyRevisionPref = prefStorage.property("acceptPrivacyRevision", GsonConverter(Int::class.javaPrimitiveType!! ))

  /**
   * Gson needs a TypeToken subclass to keep the List<Long> element type at runtime. A raw List
   * class would lose it.
   */
  private class LongListTypeToken : TypeToken<List<Long>>()

  val selectedCartQuestionIdsPref = persistentStore.property("selectedCartQuestionIds", GsonConverter<List<Long>>(LongListTypeToken().type))

  private class IntegerTypeToken : TypeToken<Int>()

  val unitPagesMappingCache =
    RxCache<Int>(cacheStorage, "unitPagesMapping", IntegerTypeToken(), 30)

  private class SchoolbookTypeToken : TypeToken<UnitKey>()

  init {
    persistentStore.property("member_reminder_date", GsonConverter(Date::class.java))
  }

  val homeworkUnitSelectionCache = RxCache<UnitKey>(cacheStorage, "homeworkUnitSelection", SchoolbookTypeToken(), 30)

  val wechatCheckDatePref = persistentStore.property("wechat_check_date", GsonConverter(Date::class.java))
  val bindPhoneCheckDatePref = persistentStore.property("bind_phone_check_date", GsonConverter(Date::class.java))

  fun logout() {
    // Listeners run before clearing, so they can still read the stored account and cached data.
    lifecycleListeners.forEach { it.onLogout() }
    clearCaches()
  }

  fun clearCaches() {
    // persistentStore backs accountPref, selectedCartQuestionIdsPref and the two check-date
    // properties, so clearing it also affects those values.
    persistentStore.clear()
    memoryStorage.clear()
    subjectsCache.clear()
    gradesCache.clear()
    clazzsCache.clear()
    lastSearchSchoolbooksCache.clear()
    selectedSchoolbookIdsCache.clear()
  }

  fun switchAccount(newAccount: UserProfile) {
    val oldAccount = accountPref.get()
    // The old profile is read before it is overwritten so listeners receive both. It is null when
    // no account was stored.
    accountPref.set(newAccount)
    // The new profile is posted on the default EventBus before the AccountListener callbacks run.
    org.greenrobot.eventbus.EventBus.getDefault().post(newAccount)

    lifecycleListeners.forEach { it.onAccountChanged(newAccount, oldAccount) }
  }

  fun addLifecycleListener(lifecycle: AccountListener) {
    lifecycleListeners.add(lifecycle)
  }

  fun login(account: UserProfile) {
    timber.log.Timber.d("Try login user: %s", account.usercode)
    accountPref.set(account)

    lifecycleListeners.forEach { it.onLogin(account) }
  }
}

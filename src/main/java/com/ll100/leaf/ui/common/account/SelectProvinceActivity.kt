/*
 * A single RecyclerView switches between two adapters: the province adapter built once in onReady,
 * and a city adapter built for each loaded province. showingCities records which one is on screen,
 * and onBackPressed uses it to step back to the provinces instead of closing. A tapped city is
 * saved with ProfileUpdateRequest, and the returned account is stored before the screen finishes.
 */
package com.ll100.leaf.ui.common.account

import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.annotation.VersionTag
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.google.gson.reflect.TypeToken
import com.ll100.bang_english.R
import com.ll100.leaf.account.UserProfile
import com.ll100.leaf.api.request.ProfileUpdateRequest
import com.ll100.leaf.base.AccountActivity
import com.ll100.leaf.client.ProvinceCities
import com.ll100.leaf.model.CodedName
import com.ll100.leaf.model.District
import com.ll100.leaf.utils.GsonUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import kotterknife.bindView

/**
 * Picks the account's city (profile screen): the provinces come with the app (assets
 * provinces.json, ids as the server knows them), a province's cities from the server, and the
 * chosen city is saved as primary_city_id.
 */
@VersionTag(R.layout.activity_select_province)
class SelectProvinceActivity : AccountActivity() {
  val recyclerView: RecyclerView by bindView(R.id.select_province_recycler_view)

  private lateinit var provinceAdapter: ProvinceAdapter
  /**
   * True only while a city list is shown; it is set when the cities arrive, not when the request
   * starts.
   */
  private var showingCities = false

  override fun onReady(savedInstanceState: Bundle?) {
    recyclerView.layoutManager = LinearLayoutManager(this)
    // Read on the main thread before the list appears, and use closes the reader even when parsing
    // throws.
    val provinces: ArrayList<CodedName> = assets.open("provinces.json").bufferedReader().use {
      GsonUtils.fromJson(it.readText(), object : TypeToken<ArrayList<CodedName>>() {}.type)
    }
    provinceAdapter = ProvinceAdapter(provinces)
    // The adapter and this listener share the provinces list, so positions line up.
    provinceAdapter.setOnItemClickListener { _, _, position -> loadCities(provinces[position]) }
    showProvinces()
  }

  private fun showProvinces() {
    showingCities = false
    this.setToolbarTitle("选择省份")
    recyclerView.adapter = provinceAdapter
  }

  private fun loadCities(province: CodedName) {
    showProgress("正在加载...")
    // Each tap sends a new request, and a failure leaves the province list in place.
    val citiesRequest = ProvinceCities().withEndpoint().withProvince(province)
    disposables.add(request(citiesRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({ cities ->
      dismissDialog()
      showingCities = true
      this.setToolbarTitle(province.name)
      val cityAdapter = CityAdapter(cities)
      cityAdapter.setOnItemClickListener { _, _, position -> saveCity(cities[position]) }
      recyclerView.adapter = cityAdapter
    }, { showError(it) }))
  }

  private fun saveCity(city: District) {
    showProgress("正在保存")
    val updateRequest = ProfileUpdateRequest()
    updateRequest.prepare()
    updateRequest.setPrimaryCityId(city.id)
    disposables.add(request(updateRequest).observeOn(AndroidSchedulers.mainThread()).subscribe({ account: UserProfile ->
      dismissDialog()
      session.switchAccount(account)
      finish()
    }, { showError(it) }))
  }

  override fun onBackPressed() {
    // Back from the city list returns to the provinces.
    if (showingCities) {
      // The province adapter built in onReady is reused, so going back needs no reload; the next
      // tap fetches cities again.
      showProvinces()
    } else {
      super.onBackPressed()
    }
  }

  class CityAdapter(cities: List<District>) : BaseQuickAdapter<District, BaseViewHolder>(R.layout.select_city_item, cities) {
    override fun convert(holder: BaseViewHolder, city: District) {
      holder.itemView.findViewById<TextView>(R.id.select_city_item_tv).text = city.name
    }
  }
}

/*
 * Lets the user pick a place on an AMap 2D map and hands it back to the caller as a script-call
 * string. The activity is the map's LocationSource: activate starts a one-shot high-accuracy fix,
 * onLocationChanged forwards it and zooms to it, and the layer's my-location callback stores the
 * fix and places a marker. While the camera moves, the marker is kept at the screen centre. When
 * the camera stops, the centre is reverse geocoded, and onRegeocodeSearched fills the labels and
 * the poiName and coordinate fields that submit reads. A search fragment shown in fl_seach can
 * move the camera through removeFragment once poiItem is set, which again ends in a reverse
 * geocode.
 */
package com.meltatec.children.add

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.UiSettings
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.meltatec.children.R
import com.meltatec.children.utils.InitData
import com.meltatec.children.utils.NoticePermissionUtils
import com.meltatec.children.utils.ToastUtils
import com.tbruyelle.rxpermissions2.RxPermissions

import kotlinx.android.synthetic.main.activity_map_view.*

class MapViewActivity : AppCompatActivity(), LocationSource,
    AMapLocationListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
    var cityCode = ""
    lateinit var fragmentTransaction: FragmentTransaction
    // Created on the first search tap and after that only shown or hidden, so its state persists
    // between openings.
    var mapSearchFragment: MapSearchFragment? = null
    var mUiSettings: UiSettings? = null
    var aMap: AMap? = null
    var geocodeSearch: GeocodeSearch? = null
    // Must be non-null before removeFragment runs, since it is read there with !!; nothing in this
    // class assigns it, so the caller of removeFragment has to set it first.
    var poiItem: PoiItem? = null
    // Last fix reported by the map's location layer; it is null until the first fix, and the
    // location button uses it to recentre without requesting a new fix.
    var latLng: LatLng? = null
    var followMove = false
    var myLocationStyle: MyLocationStyle? = null
    // Non-null once the marker exists; addMarkersToMap uses it to tell a first placement from a
    // move.
    var markerOption: MarkerOptions? = null
    var marker: Marker? = null
    // Set in activate and cleared in deactivate; onLocationChanged ignores fixes while it is null.
    var mListener: LocationSource.OnLocationChangedListener? = null
    var mlocationClient: AMapLocationClient? = null
    var mLocationOption: AMapLocationClientOption? = null
    // Formatted address of the last reverse-geocoded centre, empty until the first successful
    // search; submit refuses to return while it is empty.
    var poiName: String = ""
    // Coordinates of that same centre as strings, written in the same step as poiName.
    var callbacklatitude: String = ""
    var callbacklongitude: String = ""
    var callbackaddress: String = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_view)

        // MapView must receive onCreate before initView reads its map, so this order is required.
        mapView.onCreate(savedInstanceState)
        initView()
        MapsInitializer.loadWorldGridMap(true);
    }

    @SuppressLint("CheckResult")
    fun initView() {
        // Runs before the map and any location client are built, as it does again before each
        // client created in activate and by the location button.
        InitData().configGaodeMap(this)

        // setUpMap runs only when the map is first obtained, so the location source, geocoder and
        // location style are installed once.
        if (aMap == null) {
            aMap = mapView!!.map
            setUpMap()
        }

        // Fixes drawn by the location layer arrive here; storing latLng lets the location button
        // recentre later, and the marker is created on the first fix and moved on later ones.
        aMap!!.setOnMyLocationChangeListener(object : AMap.OnMyLocationChangeListener {
            override fun onMyLocationChange(location: Location) {
                val lat = location.latitude
                val lon = location.longitude
                latLng = LatLng(lat, lon)
                addMarkersToMap(latLng!!)
            }
        })

        aMap!!.setOnMapLoadedListener {

        }
        // Every camera step, zoom animations included, drags the marker to the new centre; only
        // the final position is reverse geocoded, so a long pan costs one search.
        aMap!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
                moveMarkerToScreenCenter()
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                val latLonPoint = aMap!!.cameraPosition.target
                getAddress(latLonPoint)
            }

        })
        // activate, run by setUpMap, has already built and started the client
        if (mlocationClient == null) mlocationClient = AMapLocationClient(this)
        fl_location.setOnClickListener(this)
        iv_zoom_in.setOnClickListener(this)
        iv_zoom_out.setOnClickListener(this)
        tv_submit.setOnClickListener(this)
        iv_back.setOnClickListener(this)
        tv_search.setOnClickListener(this)
        view4.setOnClickListener(this)
    }

    /**
     * 设置一些amap的属性
     */
    @Throws(AMapException::class)
    private fun setUpMap() {
        mUiSettings = aMap!!.uiSettings
        // 是否显示缩放按钮
        mUiSettings!!.isZoomControlsEnabled = false
        // 缩放按钮的位置
        mUiSettings!!.zoomPosition = 0
        // 设置指南针是否显示
        mUiSettings!!.isCompassEnabled = true
        //设置是否显示默认的定位按钮
        mUiSettings!!.isMyLocationButtonEnabled = false
        //是否显示比例尺
        mUiSettings!!.isScaleControlsEnabled = true
        aMap!!.isMyLocationEnabled = true // 显示定位层并可触发定位，默认是flase
        // 设置定位监听
        aMap!!.setLocationSource(this)
        // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        aMap!!.isMyLocationEnabled = true

        // getAddress uses this geocoder with !!, so it has to exist before the first camera change
        // finishes; its answers come back in onRegeocodeSearched.
        geocodeSearch = GeocodeSearch(this);
        geocodeSearch!!.setOnGeocodeSearchListener(this);

        setupLocationStyle()

    }

    /**
     * 自定义系统定位蓝点
     */
    private fun setupLocationStyle() {
        // 自定义系统定位蓝点
        myLocationStyle = MyLocationStyle()
        myLocationStyle!!.showMyLocation(true)
        myLocationStyle!!.myLocationType(6)
        // 自定义精度范围的圆形边框颜色
        myLocationStyle!!.strokeColor(resources.getColor(R.color.zfad35c))
        // 设置圆形的填充颜色
        myLocationStyle!!.radiusFillColor(resources.getColor(R.color.z33ffc617))
        //自定义精度范围的圆形边框宽度
        myLocationStyle!!.strokeWidth(2f)
        // 自定义定位蓝点图标
        myLocationStyle!!.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
        // 将自定义的 myLocationStyle 对象添加到地图上
        aMap!!.setMyLocationStyle(myLocationStyle)
    }

    /**
     * 添加点标记
     */
    fun addMarkersToMap(latLng: LatLng) {
        // The first call builds the options and adds the marker; later calls only reposition it,
        // so at most one marker is added.
        if (markerOption == null) {
            markerOption = MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_positioning))
                .position(latLng)
            marker = aMap!!.addMarker(markerOption)
        } else {
            marker!!.position = latLng
        }
    }

    /**
     * 把点标记移到屏幕中心
     */
    fun moveMarkerToScreenCenter() {
        // The camera target is converted to pixels so the marker can be pinned to that screen
        // point rather than to a map coordinate.
        val target = aMap!!.cameraPosition.target
        val screenPosition = aMap!!.projection.toScreenLocation(target)
        // No marker before the first fix or search pick.
        marker?.setPositionByPixels(screenPosition.x, screenPosition.y)
    }

    fun getAddress(latLonPoint: LatLng) {
        // Asks for the address within a 500 metre radius of the point in AMap coordinates; the
        // call returns at once and the answer arrives through onRegeocodeSearched.
        val query = RegeocodeQuery(
            LatLonPoint(latLonPoint.latitude, latLonPoint.longitude),
            500f,
            GeocodeSearch.AMAP
        )
        geocodeSearch!!.getFromLocationAsyn(query)
    }
    @SuppressLint("CheckResult")
    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                back()
            }
            R.id.view4, R.id.tv_search -> {
                fl_seach.visibility = View.VISIBLE
                // A new transaction is begun on each tap because a committed transaction cannot be
                // reused; commitAllowingStateLoss avoids an exception when state has already been
                // saved.
                fragmentTransaction = supportFragmentManager.beginTransaction()
                if (mapSearchFragment == null) {
                    mapSearchFragment = MapSearchFragment.newInstance(this)
                    fragmentTransaction.add(R.id.fl_seach, mapSearchFragment!!).commitAllowingStateLoss()
                } else {
                    fragmentTransaction.show(mapSearchFragment!!)
                    fragmentTransaction.commitAllowingStateLoss()
                }
            }
            R.id.fl_location -> {
                val rxPermissions = RxPermissions(this) // where this is an Activity or Fragment instance
                // requestEach emits one result per permission, so with both granted the granted
                // branch runs twice, repeating the recentre or restarting the fix.
                rxPermissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe { permission ->
                        when {
                            permission.granted -> {
                                // `permission.name` is granted !
                                if (latLng != null) {
                                    addMarkersToMap(latLng!!)
                                    // With a known fix the map zooms to level 18 on it without a
                                    // new location request.
                                    aMap!!.animateCamera(
                                        CameraUpdateFactory.newLatLngZoom(
                                            latLng,
                                            18f
                                        )
                                    )
                                } else {
                                    InitData().configGaodeMap(this)
                                    // Any running client is torn down before a fresh one-shot
                                    // high-accuracy fix starts with the same setup as activate;
                                    // its result reaches onLocationChanged, which acts only while
                                    // mListener is set.
                                    mlocationClient?.onDestroy()
                                    //初始化定位
                                    mlocationClient = AMapLocationClient(this)
                                    //初始化定位参数
                                    mLocationOption = AMapLocationClientOption()
                                    //单次定位
                                    mLocationOption!!.isOnceLocation = true
                                    mLocationOption!!.isOnceLocationLatest = true
                                    //设置定位监听
                                    mlocationClient!!.setLocationListener(this)
                                    //设置定位模式为高精度模式
                                    mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                                    //设置定位参数
                                    mlocationClient!!.setLocationOption(mLocationOption)
                                    // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
                                    //启动定位
                                    mlocationClient!!.startLocation()
                                }
                            }
                            permission.shouldShowRequestPermissionRationale -> {
                                // 用户拒绝了该权限，没有选中『不再询问』（Never ask again）,那么下次再次启动时，还会提示请求权限的对话框
                                ToastUtils.showShort("拒绝权限申请")
                            }
                            else -> {
                                // 用户拒绝了该权限，并且选中『不再询问』
                                NoticePermissionUtils.skipPermissionSetting(this)
                            }
                        }
                    }

            }
            R.id.iv_zoom_in -> {
                val cameraPosition = aMap!!.cameraPosition
                val zoom = cameraPosition.zoom
                val target = cameraPosition.target
                // Zooms in one level about the current centre, e.g. 15 to 16; the resulting camera
                // change keeps the marker centred and geocodes again when it ends.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom + 1.0f))
            }
            R.id.iv_zoom_out -> {
                val cameraPosition = aMap!!.cameraPosition
                val zoom = cameraPosition.zoom
                val target = cameraPosition.target
                // Same as zooming in but one level out, e.g. 15 to 14.
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(target, zoom + -1.0f))
            }
            R.id.tv_submit -> {
                // Nothing is returned until a reverse geocode has succeeded at least once.
                if(TextUtils.isEmpty(poiName)){
                    ToastUtils.showShort(R.string.address_is_empty)
                    return
                }
                // Without a callback extra the activity just finishes and sets no result.
                val callback = intent.getStringExtra("callback")
                if (callback != null) {
                    // 地址会拼进单引号包围的脚本字符串，需转义
                    val safeName = poiName.replace("\\", "\\\\").replace("'", "\\'")
                    // With callback cb this yields
                    // cb({'locationName':'A\'B','latitude':'…','longitude':'…'}), using the
                    // coordinates of the last geocoded centre.
                    val data = "$callback({'locationName':'$safeName','latitude':'$callbacklatitude','longitude':'$callbacklongitude'})"
                    val intent = Intent()
                    intent.putExtra("callback", data)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
        }
    }

    // An open search panel is closed first, hiding the keyboard and the fragment; only when the
    // panel is not showing does back leave the activity.
    private fun back() {
        if (fl_seach.isShown){
            KeyboardUtils.hideSoftInput(this)
            if(mapSearchFragment!=null) {
                fl_seach.visibility = View.GONE
                supportFragmentManager.beginTransaction().hide(mapSearchFragment!!).commitAllowingStateLoss()
            }
        }else{
            finish()
        }

    }

    // Stopping, destroying and nulling the client lets a later activate build a fresh one instead
    // of using a destroyed client.
    override fun deactivate() {
        mListener = null
        mlocationClient!!.stopLocation()
        mlocationClient!!.onDestroy()
        mlocationClient = null
    }

    override fun activate(listener: LocationSource.OnLocationChangedListener?) {
        mListener = listener
        // An existing client, such as one started by the location button, is kept, so activate
        // does not start a second one.
        if (mlocationClient == null) {
            InitData().configGaodeMap(this)
            //初始化定位
            mlocationClient = AMapLocationClient(this)
            //初始化定位参数
            mLocationOption = AMapLocationClientOption()
            //单次定位
            mLocationOption!!.isOnceLocation = true
            // With once mode set just above, each client delivers a single fix, so the camera
            // jumps to the user once per start rather than following them.
            mLocationOption!!.isOnceLocationLatest = true
            //设置定位监听
            mlocationClient!!.setLocationListener(this)
            //设置定位模式为高精度模式
            mLocationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            //设置定位参数
            mlocationClient!!.setLocationOption(mLocationOption)
            // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
            //启动定位
            mlocationClient!!.startLocation()
        }
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        // Null fixes, and fixes arriving after deactivate, are dropped.
        if (mListener != null && amapLocation != null) {
            if (amapLocation.errorCode == AMapLocation.LOCATION_SUCCESS) {
                //定位成功回调信息，设置相关消息
                mListener!!.onLocationChanged(amapLocation)
                // The forwarded fix lets the location layer draw the dot and call
                // onMyLocationChange; the zoom to level 18 then ends in a reverse geocode of the
                // fix.
                aMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(amapLocation.latitude, amapLocation.longitude),
                        18f
                    )
                )
                cityCode = amapLocation.cityCode
            } else {
                val errText =
                    "定位失败," + amapLocation.errorCode + ": " + amapLocation.errorInfo
                // A failed fix is only logged, and the camera stays where it is.
                Log.e("AmapErr", errText)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // MapView keeps its own state and needs each of these calls forwarded from the matching
        // activity callback.
        mapView!!.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView!!.onDestroy()
        // The client is null after deactivate, hence the check before destroying it.
        if (null != mlocationClient) {
            mlocationClient!!.onDestroy()
        }
    }

    override fun onResume() {
        super.onResume()
        mapView!!.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView!!.onPause()
    }

    override fun onBackPressed() {
        back()
    }

    fun removeFragment() {
        fl_seach.visibility = View.GONE
        // Builds a camera at zoom 18 with no tilt or bearing on the chosen POI; moving the marker
        // first and then animating means the camera-finish callback geocodes the picked place.
        val lng = LatLng(poiItem!!.latLonPoint.latitude, poiItem!!.latLonPoint.longitude)
        val build = CameraPosition(lng, 18f, 0f, 0f)
        val update = CameraUpdateFactory.newCameraPosition(build)
        addMarkersToMap(lng)
        aMap!!.animateCamera(update)
    }

    override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {

    }

    override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
        // Only rCode 1000 updates anything; any other code, or a result without a formatted
        // address, leaves the labels and submit fields unchanged.
        if (rCode == 1000) {
            if (result != null && result.regeocodeAddress != null && result.regeocodeAddress.formatAddress != null) {
                // The title shows the first nearby POI's string form when any were found,
                // otherwise province, city and district joined with no separator.
                if (result.regeocodeAddress.pois.size > 0) {
                    tv_adname.text = result.regeocodeAddress.pois.first().toString()
                } else {
                    tv_adname.text =
                        result.regeocodeAddress.province + result.regeocodeAddress.city + result.regeocodeAddress.district
                }
                tv_address.text = result.regeocodeAddress.formatAddress
                poiName = result.regeocodeAddress.formatAddress
                // The coordinates come from the query point, i.e. the centre that was searched,
                // not from the POI shown in the title.
                callbacklatitude = result.regeocodeQuery.point.latitude.toString()
                callbacklongitude = result.regeocodeQuery.point.longitude.toString()
                callbackaddress = result.regeocodeAddress.formatAddress

            }

        }
    }

}

/*
 * Lets the user pick a point on an AMap map and hands the result to MapBridge as a flat Intent of
 * extras. onCreate reads an optional start position from the launching Intent, and once location
 * permission is granted, initMap sets up the camera, the location layer, a centre marker and
 * reverse geocoding. Each finished camera move stores the centre coordinates and starts an
 * asynchronous reverse geocode, whose callback fills the stored name and address and the card
 * views. A search fragment can jump the camera to a chosen POI. Confirm sends the stored name,
 * address and gcj02 coordinates; back either closes the search panel or sends a cancel result, and
 * both paths end the activity in returnResult.
 */
package com.meltatec.mpm.shell;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图选点Activity
 * 功能：地图显示、定位、搜索、当前定位、缩放按钮、比例尺、指南针、中心定位标识、位置信息卡片
 */
public class MapPickerActivity extends FragmentActivity 
        implements AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener {

    private static final String TAG = "MapPickerActivity";
    
    // 地图相关
    private MapView mMapView;
    /**
     * Stays null until initMap runs after permission is granted; the zoom and my-location helpers
     * return early while it is null.
     */
    private AMap mAMap;
    /**
     * Created once in initMap at the camera target. onCameraChange pins it by screen pixels while
     * the camera moves, and onCameraChangeFinish and search selection set it back to a geographic
     * position.
     */
    private Marker mCenterMarker;
    
    // 逆地理编码搜索
    private GeocodeSearch mGeocodeSearch;
    
    // UI控件
    private TextView tvSearchEntry;
    private TextView tvPoiName;
    private TextView tvAddress;
    private TextView tvSubmit;
    private ImageView ivBack;
    private FrameLayout flLocation;
    private ImageView ivZoomIn;
    private ImageView ivZoomOut;
    /**
     * Hosts the search fragment; its visibility is what onBackPressed checks to choose between
     * closing search and cancelling the pick.
     */
    private FrameLayout flSearchContainer;
    
    // 搜索Fragment
    private MapSearchFragment mapSearchFragment;
    
    // 当前位置信息
    private double currentLat = 0;
    /**
     * Last settled camera centre with its reverse-geocoded name, address and city code. They start
     * at zero and empty strings, so a confirm before any camera move has finished returns 0,0 with
     * an empty name and address.
     */
    private double currentLng = 0;
    private String currentAddress = "";
    private String currentPoiName = "";
    /**
     * Filled from each successful reverse geocode, but handed to the search fragment only when
     * that fragment is first created.
     */
    private String cityCode = "";
    
    // 初始参数
    private double initialLat = 0;
    /**
     * Start position from the launching Intent; both coordinates default to 0, which initMap
     * treats as no start position.
     */
    private double initialLng = 0;
    /**
     * Coordinate system of the start position; parseIntent falls back to gcj02 when the extra is
     * absent, so initMap can call toLowerCase on it without a null check.
     */
    private String initialCoordType = "gcj02";
    
    // 是否已定位到用户位置
    private boolean hasMovedToUserLocation = false;

    /**
     * Order matters: the MapView must get onCreate with the saved state before its map is read,
     * and parseIntent must run before the permission check, because an already granted permission
     * calls initMap at once and initMap reads the start position.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_picker);
        
        Log.i(TAG, "[MapPickerActivity] onCreate");
        
        // 初始化MapView（必须在setContentView之后）
        mMapView = findViewById(R.id.mapView);
        // Forwards the saved state so the map view can restore itself; onSaveInstanceState writes
        // into the same bundle.
        mMapView.onCreate(savedInstanceState);
        
        // 初始化UI
        initViews();
        
        // 解析Intent参数
        parseIntent();
        
        // 检查并申请定位权限
        checkAndRequestPermissions();
    }
    
    /**
     * 初始化所有View
     */
    private void initViews() {
        tvSearchEntry = findViewById(R.id.tv_search_entry);
        tvPoiName = findViewById(R.id.tv_poi_name);
        tvAddress = findViewById(R.id.tv_address);
        tvSubmit = findViewById(R.id.tv_submit);
        ivBack = findViewById(R.id.iv_back);
        flLocation = findViewById(R.id.fl_location);
        ivZoomIn = findViewById(R.id.iv_zoom_in);
        ivZoomOut = findViewById(R.id.iv_zoom_out);
        flSearchContainer = findViewById(R.id.fl_search_container);
        
        // 设置点击监听
        tvSearchEntry.setOnClickListener(this);
        // All six controls share this activity as their listener; onClick dispatches by view id.
        tvSubmit.setOnClickListener(this);
        ivBack.setOnClickListener(this);
        flLocation.setOnClickListener(this);
        ivZoomIn.setOnClickListener(this);
        ivZoomOut.setOnClickListener(this);
        
        Log.i(TAG, "[MapPickerActivity] ✅ Views初始化完成");
    }
    
    /**
     * 解析Intent参数
     */
    private void parseIntent() {
        Intent intent = getIntent();
        // Without an Intent the defaults stay: no start position and gcj02.
        if (intent != null) {
            initialLat = intent.getDoubleExtra("lat", 0);
            initialLng = intent.getDoubleExtra("lng", 0);
            // getStringExtra gives null when the extra is missing, hence the fallback below.
            initialCoordType = intent.getStringExtra("coordType");
            if (initialCoordType == null) {
                initialCoordType = "gcj02";
            }
            Log.i(TAG, "[MapPickerActivity] 初始参数: lat=" + initialLat + ", lng=" + initialLng + ", coordType=" + initialCoordType);
        }
    }
    
    /**
     * 检查并申请定位权限
     */
    private void checkAndRequestPermissions() {
        // Before Android 6.0 location permissions are granted at install time, so this branch is
        // skipped and initMap runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            };
            
            // Only permissions not yet granted are requested; if both are already held nothing is
            // requested and initMap runs straight away.
            List<String> needRequest = new ArrayList<>();
            for (String permission : permissions) {
                if (checkSelfPermission(permission) 
                        != PackageManager.PERMISSION_GRANTED) {
                    needRequest.add(permission);
                }
            }
            
            if (!needRequest.isEmpty()) {
                Log.i(TAG, "[MapPickerActivity] 🔐 请求运行时权限...");
                // Request code 1001 is matched in onRequestPermissionsResult; returning here
                // defers initMap until that callback arrives.
                requestPermissions(needRequest.toArray(new String[0]), 1001);
                return;
            }
        }
        
        // 权限已授予，初始化地图
        Log.i(TAG, "[MapPickerActivity] ✅ 权限已授予，开始初始化地图");
        initMap();
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1001) {
            boolean allGranted = true;
            // grantResults and permissions are parallel arrays. An empty grantResults leaves
            // allGranted true, so initMap runs. Example: coarse denied sets allGranted to false
            // and the activity closes.
            for (int i = 0; i < grantResults.length; i++) {
                // Approximate location alone is enough for the map, so a refused precise location
                // does not count.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    allGranted = false;
                    break;
                }
            }
            
            if (allGranted) {
                Log.i(TAG, "[MapPickerActivity] ✅ 所有权限已授予");
                initMap();
            } else {
                Log.e(TAG, "[MapPickerActivity] ❌ 权限被拒绝");
                // The picker closes here without calling returnResult, so MapBridge is sent no
                // result for a refused permission.
                Toast.makeText(this, getString(R.string.map_need_location_permission), Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }
    
    /**
     * 初始化地图
     */
    private void initMap() {
        // A missing view or map returns before any setup, leaving the activity without marker,
        // camera listeners or geocoder.
        if (mMapView == null) {
            Log.e(TAG, "[MapPickerActivity] ❌ MapView为null");
            return;
        }
        
        // 获取地图控制器
        mAMap = mMapView.getMap();
        if (mAMap == null) {
            Log.e(TAG, "[MapPickerActivity] ❌ AMap为null");
            return;
        }
        
        // 设置地图类型为标准地图
        mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        
        // ✅ 配置UI设置
        UiSettings uiSettings = mAMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);         // 隐藏默认缩放按钮（使用自定义的）
        uiSettings.setCompassEnabled(true);               // 显示指南针
        uiSettings.setMyLocationButtonEnabled(false);     // 隐藏默认定位按钮（使用自定义的）
        uiSettings.setScaleControlsEnabled(true);         // 显示比例尺
        
        // ✅ 设置初始缩放级别（16级）
        mAMap.moveCamera(CameraUpdateFactory.zoomTo(16f));
        
        // 设置地图监听
        mAMap.setOnCameraChangeListener(this);
        
        // ✅ 配置我的位置样式
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        myLocationStyle.strokeColor(getResources().getColor(R.color.map_location_stroke));
        myLocationStyle.radiusFillColor(getResources().getColor(R.color.map_location_fill));
        mAMap.setMyLocationStyle(myLocationStyle);
        mAMap.setMyLocationEnabled(true);  // 启用定位图层
        
        // ✅ 监听位置变化，自动移动到用户位置
        mAMap.setOnMyLocationChangeListener(new AMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {
                // Only the first non-null fix recentres the camera, and none when the caller passed
                // a starting position. The flag then stays true, so later fixes never pull the map
                // away from where the user has panned.
                if (!hasMovedToUserLocation && location != null) {
                    LatLng userLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                    mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userLatLng, 16f));
                    hasMovedToUserLocation = true;
                    Log.i(TAG, "[MapPickerActivity] ✅ 已自动定位到用户位置: " + userLatLng);
                }
            }
        });
        
        // 设置初始位置（如果有传入参数）
        if (initialLat != 0 && initialLng != 0) {
            // A zero latitude or longitude counts as "no initial position", so a point exactly on
            // the equator or the prime meridian is ignored and the map stays at its default
            // centre. The map draws in gcj02, so wgs84 and bd09 positions are converted first.
            LatLng initialLatLng = new LatLng(initialLat, initialLng);
            // The check is case-insensitive: wgs84 maps to GPS and any type starting with bd09,
            // such as bd09ll, maps to BAIDU; gcj02 or any other value is used unchanged.
            if ("wgs84".equalsIgnoreCase(initialCoordType) || initialCoordType.toLowerCase().startsWith("bd09")) {
                // The converter works with its own LatLng type, so the converted point is copied
                // field by field into the map's LatLng below.
                com.amap.api.maps2d.model.LatLng converted = new CoordinateConverter()
                    .from("wgs84".equalsIgnoreCase(initialCoordType) ? CoordinateConverter.CoordType.GPS : CoordinateConverter.CoordType.BAIDU)
                    .coord(new com.amap.api.maps2d.model.LatLng(initialLat, initialLng)).convert();
                initialLatLng = new LatLng(converted.latitude, converted.longitude);
            }
            mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialLatLng, 16f));
            // The caller's position stays the starting point: the first location fix does not
            // move the camera away from it.
            hasMovedToUserLocation = true;
            Log.i(TAG, "[MapPickerActivity] ✅ 设置初始位置: " + initialLatLng);
        }
        
        // 添加中心点标记
        addCenterMarker();
        
        // 初始化逆地理编码搜索
        initGeocodeSearch();
        
        Log.i(TAG, "[MapPickerActivity] ✅ 地图初始化完成");
    }
    
    /**
     * 添加中心点标记
     */
    private void addCenterMarker() {
        if (mAMap == null) return;
        
        // Runs after the start-position move, so the marker starts at that position, or at the
        // default centre when none was given.
        LatLng centerLatLng = mAMap.getCameraPosition().target;
        
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(centerLatLng);
        markerOptions.draggable(false);
        markerOptions.title("选中位置");
        
        // Kept for the camera callbacks and search selection, which each check it for null before
        // moving it.
        mCenterMarker = mAMap.addMarker(markerOptions);
        Log.i(TAG, "[MapPickerActivity] ✅ 中心点标记已添加");
    }
    
    /**
     * 初始化逆地理编码搜索
     */
    private void initGeocodeSearch() {
        // A failure is only logged and leaves mGeocodeSearch null; performReverseGeocode then
        // returns early, so the card keeps its previous text.
        try {
            mGeocodeSearch = new GeocodeSearch(this);
            mGeocodeSearch.setOnGeocodeSearchListener(this);
            Log.i(TAG, "[MapPickerActivity] ✅ 逆地理编码搜索初始化完成");
        } catch (Exception e) {
            Log.e(TAG, "[MapPickerActivity] ❌ 逆地理编码搜索初始化失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * View点击事件处理
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        
        // Ids not listed here fall through and do nothing.
        if (viewId == R.id.tv_search_entry) {
            openSearchFragment();
        } else if (viewId == R.id.tv_submit) {
            onConfirmClicked();
        } else if (viewId == R.id.iv_back) {
            // Takes the same path as the system back key: closes search if it is open, otherwise
            // cancels the pick.
            onBackPressed();
        } else if (viewId == R.id.fl_location) {
            moveToMyLocation();
        } else if (viewId == R.id.iv_zoom_in) {
            zoomIn();
        } else if (viewId == R.id.iv_zoom_out) {
            zoomOut();
        }
    }
    
    /**
     * 打开搜索Fragment
     */
    private void openSearchFragment() {
        flSearchContainer.setVisibility(View.VISIBLE);
        
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        
        // The fragment is created once and afterwards only shown or hidden, so its state survives
        // between openings.
        if (mapSearchFragment == null) {
            // 创建新的Fragment
            mapSearchFragment = MapSearchFragment.newInstance(cityCode);
            // 设置搜索结果回调
            mapSearchFragment.setOnSearchResultClickListener(new MapSearchFragment.OnSearchResultClickListener() {
                @Override
                public void onSearchResultClick(PoiItem poiItem) {
                    onSearchResultSelected(poiItem);
                }
            });
            transaction.add(R.id.fl_search_container, mapSearchFragment);
        } else {
            transaction.show(mapSearchFragment);
        }
        
        // commitAllowingStateLoss does not throw if the activity state is already saved; the
        // transaction may then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        Log.i(TAG, "[MapPickerActivity] 📋 打开搜索Fragment");
    }
    
    /**
     * 关闭搜索Fragment
     */
    private void closeSearchFragment() {
        if (mapSearchFragment != null) {
            // Hides rather than removes, so the next openSearchFragment takes the show branch.
            flSearchContainer.setVisibility(View.GONE);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.hide(mapSearchFragment);
            transaction.commitAllowingStateLoss();
            Log.i(TAG, "[MapPickerActivity] ✖️ 关闭搜索Fragment");
        }
        
        // 收起键盘
        hideKeyboard();
    }
    
    /**
     * 搜索结果选中回调
     */
    private void onSearchResultSelected(PoiItem poiItem) {
        // Items without a point are ignored and the search panel stays open.
        if (poiItem != null && poiItem.getLatLonPoint() != null) {
            LatLng targetLatLng = new LatLng(
                poiItem.getLatLonPoint().getLatitude(),
                poiItem.getLatLonPoint().getLongitude()
            );
            
            // 移动地图到搜索结果位置
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 16f));
            
            // 更新中心点标记
            if (mCenterMarker != null) {
                // The marker jumps to the target at once; currentLat, currentLng and the address
                // change only when the animation ends and onCameraChangeFinish starts the reverse
                // geocode.
                mCenterMarker.setPosition(targetLatLng);
            }
            
            // 关闭搜索Fragment
            closeSearchFragment();
            
            Log.i(TAG, "[MapPickerActivity] ✅ 选中搜索结果: " + poiItem.getTitle());
        }
    }
    
    /**
     * 移动到我的位置
     */
    private void moveToMyLocation() {
        if (mAMap == null) return;
        
        // getMyLocation is null until the location layer has a fix, for example right after the
        // map opens, which leads to the waiting toast below.
        Location location = mAMap.getMyLocation();
        
        if (location != null) {
            LatLng myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLatLng, 16f));
            Log.i(TAG, "[MapPickerActivity] 📍 移动到当前位置: " + myLatLng);
        } else {
            Toast.makeText(this, getString(R.string.map_getting_location), Toast.LENGTH_SHORT).show();
            Log.w(TAG, "[MapPickerActivity] ⚠️ 暂未获取到定位信息");
        }
    }
    
    /**
     * 放大地图
     */
    private void zoomIn() {
        if (mAMap == null) return;
        
        CameraPosition camera = mAMap.getCameraPosition();
        float currentZoom = camera.zoom;
        LatLng target = camera.target;
        
        // Keeps the centre and adds one zoom level, for example 16 to 17; the camera callbacks
        // keep the marker on the centre.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, currentZoom + 1));
    }
    
    /**
     * 缩小地图
     */
    private void zoomOut() {
        if (mAMap == null) return;
        
        CameraPosition camera = mAMap.getCameraPosition();
        float currentZoom = camera.zoom;
        LatLng target = camera.target;
        
        // Same as zoomIn with one level less, for example 16 to 15.
        mAMap.animateCamera(CameraUpdateFactory.newLatLngZoom(target, currentZoom - 1));
    }
    
    
    /**
     * 相机移动中回调（持续触发，需要更新标记到中心点）
     */
    @Override
    public void onCameraChange(CameraPosition position) {
        // 更新中心点标记的位置（跟随地图中心）
        if (mCenterMarker != null && position != null && position.target != null) {
            // 将地图中心点坐标转换为屏幕坐标并设置标记位置
            Point screenPoint = mAMap.getProjection().toScreenLocation(position.target);
            // Pixel positioning keeps the marker over the screen point of the centre while the
            // camera is still moving; onCameraChangeFinish then binds it back to a geographic
            // position.
            mCenterMarker.setPositionByPixels(screenPoint.x, screenPoint.y);
        }
    }
    
    /**
     * 相机移动结束回调（更新位置信息）
     */
    @Override
    public void onCameraChangeFinish(CameraPosition position) {
        // Without a target nothing is stored and no lookup starts, so the previous location stays
        // selected.
        if (position == null || position.target == null) {
            return;
        }
        
        // 确保中心点标记位置准确
        if (mCenterMarker != null) {
            mCenterMarker.setPosition(position.target);
        }
        
        // 更新位置信息
        currentLat = position.target.latitude;
        // These coordinates are what confirm returns, whether or not the reverse geocode for them
        // succeeds.
        currentLng = position.target.longitude;
        
        Log.d(TAG, "[MapPickerActivity] 相机移动结束: lat=" + currentLat + ", lng=" + currentLng);
        
        // 执行逆地理编码
        performReverseGeocode(currentLat, currentLng);
    }
    
    /**
     * 执行逆地理编码（获取地址信息）
     */
    private void performReverseGeocode(double latitude, double longitude) {
        if (mGeocodeSearch == null) {
            Log.w(TAG, "[MapPickerActivity] ⚠️ GeocodeSearch未初始化");
            return;
        }
        
        try {
            LatLonPoint latLonPoint = new LatLonPoint(latitude, longitude);
            // Asks for the address within 200 metres of the point, given in the map's own
            // coordinate system; the answer comes back asynchronously in onRegeocodeSearched.
            RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 200, GeocodeSearch.AMAP);
            mGeocodeSearch.getFromLocationAsyn(query);
            Log.d(TAG, "[MapPickerActivity] 🔍 开始逆地理编码查询...");
        } catch (Exception e) {
            Log.e(TAG, "[MapPickerActivity] ❌ 逆地理编码查询失败: " + e.getMessage(), e);
        }
    }
    
    /**
     * 逆地理编码搜索回调实现
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // 1000 is the success code of the search service; any other code, or an empty result,
        // shows the coordinate fallback text instead.
        if (rCode == 1000) {  // 成功
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                RegeocodeAddress address = regeocodeResult.getRegeocodeAddress();
                
                // 提取格式化地址
                currentAddress = address.getFormatAddress();
                
                // 尝试获取POI名称（优先从周边POI列表获取）
                if (address.getPois() != null && address.getPois().size() > 0) {
                    // The first nearby POI title becomes the name. With no POIs the building name
                    // is used, and if that is empty, the default current-location string, which
                    // onConfirmClicked later turns back into an empty name.
                    currentPoiName = address.getPois().get(0).getTitle();
                } else {
                    // 如果没有POI信息，使用建筑名称或默认值
                    currentPoiName = address.getBuilding();
                    if (currentPoiName == null || currentPoiName.isEmpty()) {
                        currentPoiName = getString(R.string.map_current_location);
                    }
                }
                
                // 提取城市编码
                cityCode = address.getCityCode();
                
                Log.i(TAG, "[MapPickerActivity] ✅ 逆地理编码成功:");
                Log.i(TAG, "[MapPickerActivity]   POI: " + currentPoiName);
                Log.i(TAG, "[MapPickerActivity]   地址: " + currentAddress);
                
                // 更新UI（在主线程）
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread whichever thread delivered the callback;
                        // runOnUiThread runs it at once if already there.
                        tvPoiName.setText(currentPoiName);
                        tvAddress.setText(currentAddress);
                    }
                });
            } else {
                // Only the views fall back; currentPoiName, currentAddress and cityCode keep the
                // values from the last successful lookup, and confirm returns those.
                Log.w(TAG, "[MapPickerActivity] ⚠️ 逆地理编码返回空结果");
                // 使用默认文本
                setDefaultAddressText();
            }
        } else {
            Log.e(TAG, "[MapPickerActivity] ❌ 逆地理编码失败: code=" + rCode);
            // 使用默认文本
            setDefaultAddressText();
        }
    }
    
    /**
     * 设置默认地址文本
     */
    private void setDefaultAddressText() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvPoiName.setText(getString(R.string.map_current_location));
                // Fills the format string with the stored coordinates, so the card still shows the
                // last settled centre.
                tvAddress.setText(getString(R.string.map_latlng_format, currentLat, currentLng));
            }
        });
    }
    
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {
        // 地理编码（根据地址查询坐标）未使用
    }
    
    /**
     * 点击确定按钮
     */
    private void onConfirmClicked() {
        Log.i(TAG, "[MapPickerActivity] 用户确认选点");
        
        // 构建result对象
        Map<String, Object> result = new HashMap<>();
        // success is always true on this path; onBackPressed builds the other shape with canceled
        // and error.
        result.put("success", true);
        
        // 如果POI名称是默认值（"当前位置"），设置为空字符串
        String poiName = currentPoiName;
        // Compares with the localised default text, so the default label becomes an empty name; a
        // real place title equal to that text would become empty too.
        if (poiName != null && poiName.equals(getString(R.string.map_current_location))) {
            poiName = "";
        }
        
        Map<String, Object> data = new HashMap<>();
        data.put("name", poiName);
        data.put("address", currentAddress);
        
        Map<String, Object> location = new HashMap<>();
        location.put("lat", currentLat);
        location.put("lng", currentLng);
        // The stored coordinates come from the camera, so they are gcj02 even when the start
        // position arrived as wgs84 or bd09 and was converted.
        location.put("coordType", "gcj02");  // 高德地图使用GCJ02坐标系
        data.put("location", location);
        
        data.put("platform", "android");
        data.put("provider", "amap");
        // Milliseconds since the epoch at the moment of confirming.
        data.put("timestamp", System.currentTimeMillis());
        
        result.put("data", data);
        
        returnResult(result);
    }
    
    /**
     * 返回结果给MapBridge
     */
    private void returnResult(Map<String, Object> result) {
        // The nested maps are flattened into top-level extras, and each cast must match the type
        // the two callers put in. Any exception is caught so the activity still finishes, but
        // MapBridge then gets no result.
        try {
            // 构建Intent返回结果
            Intent resultIntent = new Intent();
            
            // 将Map中的字段逐个写入Intent
            resultIntent.putExtra("success", (Boolean) result.get("success"));
            
            // Only the confirm path puts data; the cancel path puts canceled and error instead, so
            // each Intent carries one of the two sets plus success.
            if (result.containsKey("data")) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                resultIntent.putExtra("name", (String) data.get("name"));
                resultIntent.putExtra("address", (String) data.get("address"));
                
                Map<String, Object> location = (Map<String, Object>) data.get("location");
                resultIntent.putExtra("lat", (Double) location.get("lat"));
                resultIntent.putExtra("lng", (Double) location.get("lng"));
                resultIntent.putExtra("coordType", (String) location.get("coordType"));
                
                resultIntent.putExtra("platform", (String) data.get("platform"));
                resultIntent.putExtra("provider", (String) data.get("provider"));
                resultIntent.putExtra("timestamp", (Long) data.get("timestamp"));
            }
            
            if (result.containsKey("canceled")) {
                resultIntent.putExtra("canceled", (Boolean) result.get("canceled"));
            }
            
            if (result.containsKey("error")) {
                Map<String, Object> error = (Map<String, Object>) result.get("error");
                resultIntent.putExtra("errorCode", (String) error.get("code"));
                resultIntent.putExtra("errorMessage", (String) error.get("message"));
                resultIntent.putExtra("errorReason", (String) error.get("reason"));
            }
            
            // MapBridge is handed the Intent directly, not through setResult, and finish follows
            // only after it returns.
            MapBridge.onMapPickerResult(resultIntent);
            finish();
        } catch (Exception e) {
            Log.e(TAG, "[MapPickerActivity] ❌ 返回结果异常: " + e.getMessage(), e);
            finish();
        }
    }
    
    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = 
            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard needs a window token, so with no focused view there is nothing to
        // hide.
        if (imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
    
    @Override
    public void onBackPressed() {
        // With search open, back only closes the panel; otherwise it sends a cancel result, and
        // returnResult finishes the activity without super.onBackPressed.
        if (flSearchContainer.getVisibility() == View.VISIBLE) {
            // 关闭搜索Fragment
            closeSearchFragment();
        } else {
            // 用户取消
            Log.i(TAG, "[MapPickerActivity] 用户取消选点");
            
            // 构建result对象
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("canceled", true);
            
            Map<String, Object> error = new HashMap<>();
            // Code, message and reason become the errorCode, errorMessage and errorReason extras
            // in returnResult.
            error.put("code", "ERROR.MAP.USER_CANCELED");
            error.put("message", "用户取消选点");
            error.put("reason", "user_canceled");
            
            result.put("error", error);
            
            returnResult(result);
        }
    }
    
    /**
     * 生命周期管理
     */
    @Override
    protected void onResume() {
        // The MapView does not follow the activity lifecycle by itself, so resume, pause, destroy
        // and save are each forwarded to it.
        super.onResume();
        if (mMapView != null) {
            mMapView.onResume();
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        if (mMapView != null) {
            mMapView.onPause();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAMap != null) {
            // The location layer is switched off before the MapView is torn down.
            mAMap.setMyLocationEnabled(false);  // 关闭定位图层
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        Log.i(TAG, "[MapPickerActivity] onDestroy");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            // The bundle written here comes back to mMapView.onCreate in onCreate when the
            // activity is recreated.
            mMapView.onSaveInstanceState(outState);
        }
    }
}

/*
 * Wraps an AMap MapView: the constructor forwards onCreate, sets the zoom and UI, plugs a location
 * client in as the location source, asks for permissions and makes blank-map taps call the refresh
 * callback. The host must forward onSaveInstanceState, onResume, onPause and onDestroy. Markers
 * are shown in one of four modes: a list of vehicles, or a single selected, start or end item.
 * Each mode first calls clearAll and replaces the marker-click listener. Fence shapes are managed
 * only by showRoute, and clearAll leaves them in place. Location fixes update the current position
 * and time, and walk-route searches draw an overlay and report a formatted distance and duration.
 */
package com.quariria.customer.util;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.quariria.customer.R;
import com.quariria.customer.bean.BikeInfo;
import com.quariria.customer.callback.BikeInfoCallback;
import com.quariria.customer.callback.LoadListener;
import com.quariria.customer.callback.WalkRouteListener;
import com.quariria.customer.callback.Refreshable;
import com.quariria.customer.gaode.WalkRouteOverlay;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @apiNote 地图控制类
 */
public class MapManager {

    private Context context;
    private MapView mapView;
    private AMap aMap;
    /**
     * Tag for LogUtil output from the location and route callbacks.
     */
    private String logTag = "高德地图";

    /**
     * Cached zoom shared by all camera moves. It starts at 16, is updated by setZoom, getZoom and
     * animateToPointWithZoom, and is used by animateToPoint.
     */
    private float zoom = 16;
    /**
     * Set to the last record's schoolId in showItems, or to the school of the item shown by
     * showSelected, showStart or showEnd.
     */
    private int schoolId;

    /**
     * Null until the first location fix; moveToCurrentLocation does nothing while it is null.
     */
    private LatLng currentLatLng;
    private Long locationTime;
    /**
     * Makes the camera follow a fix automatically only once per instance, on the first fix with
     * nonzero coordinates.
     */
    private boolean firstLocate = true;

    /**
     * items and markers are parallel lists, with markers.get(i) drawn for items.get(i); the click
     * listener in showItems relies on this order.
     */
    private ArrayList<BikeInfo> items = new ArrayList<>();
    private ArrayList<Marker> markers = new ArrayList<>();
    /**
     * At most one of the selected, start and end pairs is set at a time, because each show method
     * calls clearAll first.
     */
    private BikeInfo selectedItem, startItem, endItem;
    private Marker selectedMarker, startMarker, endMarker;

    //步行
    private WalkRouteOverlay walkRouteOverlay;
    //自定义围栏
    ArrayList<ArrayList<LatLng>> routePoints = new ArrayList<>();
    /**
     * Parallel to routePoints: index i holds the outline and the filled shape drawn for region i.
     */
    ArrayList<Polyline> polylines = new ArrayList<>();
    ArrayList<Polygon> polygons = new ArrayList<>();

    /**
     * @description: 初始化
     */
    public MapManager(Context context, MapView mapView, Bundle savedInstanceState, Refreshable refreshable) {
        this.context = context;
        this.mapView = mapView;
        // onCreate must reach the map view before getMap and the camera calls below use it.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
        }

        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        aMap.showIndoorMap(true);
        //定位图层的定位来源：手机定位
        AMapLocationClient locationClient = new AMapLocationClient(context);
        aMap.setLocationSource(new LocationSource() {
            @Override
            public void activate(OnLocationChangedListener listener) {
                locationClient.setLocationListener(listener::onLocationChanged);
                // activate is called by the map when its location layer is enabled, and deactivate
                // when it is disabled, which onResume and onPause do.
                locationClient.startLocation();
            }

            @Override
            public void deactivate() {
                locationClient.stopLocation();
            }
        });

        // Requested at construction, so the dialogs can appear as soon as the map screen is
        // created.
        requestPermissions();

        //地图空白点击刷新
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Taps on empty map areas, not on markers, ask the host to reload its data.
                refreshable.refresh();
            }
        });
    }

    public int getSchoolId() {
        return schoolId;
    }

    public BikeInfo getSelectedItem() {
        return selectedItem;
    }

    public BikeInfo getStartItem() {
        return startItem;
    }

    public BikeInfo getEndItem() {
        return endItem;
    }

    /**
     * Returns the stored list itself, which showRoute replaces on each call.
     */
    public ArrayList<ArrayList<LatLng>> getRoutePoints() {
        return routePoints;
    }

    /**
     * @param savedInstanceState :
     * @description: 生命周期方法
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        mapView.onSaveInstanceState(savedInstanceState);
    }

    public void onResume() {
        mapView.onResume();
        // Re-enabling on each resume reapplies the style and the fix listener, and restarts
        // location after onPause turned it off.
        enableMyLocation();
    }

    public void onPause() {
        mapView.onPause();
        aMap.setMyLocationEnabled(false);
    }

    public void onDestroy() {
        mapView.onDestroy();
    }

    /**
     * @description: 权限申请
     */
    private void requestPermissions() {
        AndPermission.with(context).runtime()
                .permission(Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .rationale((ctx, permissions, executor) ->
                        DialogUtil.showConfirmDialog(context,
                                "警告",
                                "请开启" + TextUtils.join(",", Permission.transformText(ctx, permissions)) + "权限保证服务正常运行",
                                "好的",
                                "", "拒绝", new LoadListener() {
                                    @Override
                                    public void onStart() {
                                        executor.execute();
                                    }

                                    @Override
                                    public void onComplete() {
                                    }

                                    @Override
                                    public void onReset() {
                                        executor.cancel();
                                    }
                                })
                ).onGranted(permissions -> {
        }).onDenied(permissions -> {
            // The settings-page prompt appears only for permissions the user denied permanently;
            // other denials are silently ignored.
            if (AndPermission.hasAlwaysDeniedPermission(context, permissions)) {
                DialogUtil.showConfirmDialog(context,
                        "警告",
                        "请在设置中开启" + TextUtils.join(",", Permission.transformText(context, permissions)) + "权限保证服务正常运行",
                        "好的", "", "拒绝", new LoadListener() {
                            @Override
                            public void onStart() {
                                // Opens the app's permission settings; nothing happens when the
                                // user returns.
                                AndPermission.with(context).runtime().setting().onComeback(() -> {

                                }).start();
                            }

                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onReset() {
                            }
                        });
            }
        }).start();
    }

    /**
     * @description: 定位
     */
    public void enableMyLocation() {
        // 设置定位的类型为定位模式：定位（LOCATION）、跟随（FOLLOW）或地图根据面向方向旋转（MAP_ROTATE）
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // Asks for a fix every 5000 ms. The NO_CENTER type keeps the camera still, so the
        // first-fix centering below is done by hand.
        myLocationStyle.interval(5000);
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);
        myLocationStyle.showMyLocation(true);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.navi_map_gps_locked));
        // Transparent stroke and fill, together with zero stroke width, hide the accuracy circle
        // and leave only the icon.
        myLocationStyle.strokeColor(context.getResources().getColor(R.color.transparent));
        myLocationStyle.radiusFillColor(context.getResources().getColor(R.color.transparent));
        myLocationStyle.strokeWidth(0);
        aMap.setMyLocationStyle(myLocationStyle);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false

        aMap.setOnMyLocationChangeListener(location -> {
            if (location != null) {
                LogUtil.log(logTag, "定位成功->" + location.getLongitude() + "," + location.getLatitude());
                currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                locationTime = System.currentTimeMillis();
                // A fix at latitude or longitude 0 is stored but does not move the camera.
                // firstLocate stays true until a nonzero fix, so centering waits for it.
                if (location.getLatitude() != 0 && location.getLongitude() != 0 && firstLocate) {
                    moveToCurrentLocation();
                    firstLocate = false;
                }
            } else {
                LogUtil.log(logTag, "定位失败");
            }
        });
    }

    /**
     * @description: 放大、缩小
     */
    public void setZoom(float zoom) {
        // moveCamera jumps to the new zoom without animation.
        this.zoom = zoom;
        aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    public float getZoom() {
        // Reads the zoom back from the camera so pinch gestures are captured in the cache before
        // it is returned.
        zoom = aMap.getCameraPosition().zoom;
        return zoom;
    }

    /**
     * @param latLng ：
     * @description: 移动到指定坐标
     */
    public void animateToPoint(LatLng latLng) {
        // A 600 ms animation at the cached zoom; both callbacks are empty, so an interrupted
        // animation leaves the camera wherever it stopped.
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom),
                600, new AMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        // 回调结束

                    }

                    @Override
                    public void onCancel() {
                        //   回调取消
                    }
                });
    }

    public void animateToPointWithZoom(LatLng latLng, float zoom) {
        // Storing the zoom makes later animateToPoint calls keep this level.
        this.zoom = zoom;
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom),
                600, new AMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        // 回调结束

                    }

                    @Override
                    public void onCancel() {
                        //   回调取消
                    }
                });
    }


    /**
     * @description: 获取当前位置
     */
    public LatLng getCurrentLatLng() {
        return currentLatLng;
    }

    /**
     * @description: 移动到当前位置
     */
    public void moveToCurrentLocation() {
        // Does nothing before the first fix; otherwise it animates there at the cached zoom.
        if (currentLatLng == null) return;//当前位置为空时不做处理
        animateToPointWithZoom(currentLatLng, zoom);
    }

    /**
     * @param from：起点
     * @param to：终点
     * @description: 步行路线规划
     */
    public void searchWalkRoute(LatLng from, LatLng to, WalkRouteListener listener) {
        // A new RouteSearch is made per call. Of its callbacks, only the walking one acts and
        // calls the listener.
        RouteSearch routeSearch = new RouteSearch(context);

        routeSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int resultCode) {

            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int resultCode) {

            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int resultCode) {
                if (resultCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (walkRouteResult != null && walkRouteResult.getPaths() != null && walkRouteResult.getPaths().size() > 0) {
                        // Only the first returned path is drawn and measured.
                        WalkPath walkPath = walkRouteResult.getPaths().get(0);

                        if (walkRouteOverlay != null) {
                            // Removing the previous overlay keeps at most one walking route on the
                            // map.
                            walkRouteOverlay.removeFromMap();
                        }
                        walkRouteOverlay = new WalkRouteOverlay(context, aMap, walkPath,
                                walkRouteResult.getStartPos(),
                                walkRouteResult.getTargetPos());
                        walkRouteOverlay.addToMap();

                        // Lengths are truncated, not rounded: 1850 m gives "1km" and 850 m gives
                        // "850m".
                        String distance = walkPath.getDistance() >= 1000 ?
                                (int) (walkPath.getDistance() / 1000) + "km"
                                : (int) walkPath.getDistance() + "m";
                        // Duration in seconds, also truncated: 125 gives "2分钟" and 45 gives "45秒".
                        String duration = walkPath.getDuration() >= 60 ?
                                (int) (walkPath.getDuration() / 60) + "分钟"
                                : (int) walkPath.getDuration() + "秒";
                        listener.onRouteFound(distance, duration);
                        LogUtil.log(logTag, "路径规划->距离：" + distance + ",时间：" + duration);
                    } else {
                        LogUtil.log(logTag, "路径规划->数据为空");
                        // A success code with no paths still reaches the listener as a failure.
                        listener.onRouteFailed("数据异常");
                    }
                } else {
                    LogUtil.log(logTag, "路径规划->错误码：" + resultCode);
                    listener.onRouteFailed("规划错误");
                }
            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int resultCode) {

            }
        });
        // LatLonPoint takes latitude first, as LatLng does, so the order is kept.
        RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(new LatLonPoint(from.latitude, from.longitude),
                new LatLonPoint(to.latitude, to.longitude));
        RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo);
        // Runs in the background; the listener is called later, from onWalkRouteSearched.
        routeSearch.calculateWalkRouteAsyn(query);
    }

    /**
     * @apiNote 1.绘制自定义围栏
     */
    private Polyline addPolyline(ArrayList<LatLng> list) {
        // The points are joined in list order; the outline closes only if the list repeats its
        // first point at the end.
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i = 0; i < list.size(); i++) {
            polylineOptions.add(list.get(i));
        }
        polylineOptions.width(7);
        polylineOptions.color(context.getResources().getColor(R.color.mapBlue));
        polylineOptions.zIndex(1);
        polylineOptions.visible(true);
        // A dotted, geodesic, 7-pixel blue outline at zIndex 1.
        polylineOptions.setDottedLine(true);
        polylineOptions.geodesic(true);
        return aMap.addPolyline(polylineOptions);
    }

    private Polygon addPolygon(ArrayList<LatLng> list) {
        PolygonOptions polygonOptions = new PolygonOptions();
        for (int i = 0; i < list.size(); i++) {
            polygonOptions.add(list.get(i));
        }
        polygonOptions.fillColor(context.getResources().getColor(R.color.mapBlue2));
        // Fill only: a stroke width of 0 leaves the edge to the separate polyline.
        polygonOptions.strokeWidth(0);
        return aMap.addPolygon(polygonOptions);
    }

    /**
     * @apiNote 2.清除地图上全部元素
     */
    public void clearAll() {
        // Vehicle markers are removed only while items is non-empty, and items and markers are
        // cleared together to keep them aligned.
        if (items.size() != 0) {
            for (Marker marker : markers) {
                marker.remove();
            }
            items.clear();
            markers.clear();
        }

        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
            selectedItem = null;
        }

        if (walkRouteOverlay != null) {
            // The overlay is taken off the map, but the field keeps it, and searchWalkRoute
            // removes it again before drawing a new route.
            walkRouteOverlay.removeFromMap();
        }

        if (startMarker != null) {
            startMarker.remove();
            startMarker = null;
            startItem = null;
        }
        if (endMarker != null) {
            endMarker.remove();
            endMarker = null;
            endItem = null;
        }
    }

    /**
     * @description: 添加标志物Marker
     */
    private Marker addItemMarker(BikeInfo item) {
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(item.toLatLng());

        // Type 1 gets the btn_bike_l icon, and types 2 and 3 share btn_bike_m. Any other type
        // leaves the icon unset, so AMap's default marker is drawn.
        switch (item.getCarType()) {
            case 1:
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_bike_l));
                break;
            case 2:
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_bike_m));
                break;
            case 3:
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.btn_bike_m));
                break;
        }
        markerOptions.setFlat(false);//平贴地图效果
        markerOptions.draggable(false);
        return aMap.addMarker(markerOptions);
    }

    /**
     * @apiNote 3.地图展示车辆标志物
     */
    public void showItems(JSONArray records, BikeInfoCallback callback) {
        clearAll();
        // Each record becomes one list entry and one marker in the same order. schoolId ends as
        // the last record's value, 0 if that field is missing, and an empty array leaves it
        // unchanged.
        List<JSONObject> recordList = JsonUtil.toList(records);
        for (JSONObject record : recordList) {
            schoolId = record.optInt("schoolId");
            items.add(new BikeInfo(record));
            markers.add(addItemMarker(new BikeInfo(record)));
        }

        //点击标志物回调对应车辆
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Finds the tapped marker's index and reads the item at the same index in the
                // parallel list. Returning true consumes the tap, so AMap's default marker
                // behavior does not run.
                selectedItem = items.get(markers.indexOf(marker));
                callback.onBikeInfo(selectedItem);
                return true;
            }
        });
    }

    /**
     * Each region is {"points":[{"longitude":..,"latitude":..},...]}, one polygon of the school's
     * return area; they are drawn by showRoute.
     */
    public void showRegions(List<JSONObject> regions, boolean zoomToFirst) {
        // This local list is handed to showRoute, which keeps it as the new routePoints.
        ArrayList<ArrayList<LatLng>> routePoints = new ArrayList<>();
        for (JSONObject region : regions) {
            ArrayList<LatLng> points = new ArrayList<>();
            for (JSONObject point : JsonUtil.toList(region.optJSONArray("points"))) {
                // optDouble gives NaN for a missing coordinate, and LatLng takes latitude first.
                points.add(new LatLng(point.optDouble("latitude"), point.optDouble("longitude")));
            }
            routePoints.add(points);
        }
        showRoute(routePoints, zoomToFirst);
    }

    public void showRoute(ArrayList<ArrayList<LatLng>> routePoints, boolean zoomToFirst) {
        //数据不为空，上一次轮廓地图上清除
        if (this.routePoints.size() != 0) {
            for (Polyline polyline : polylines) {
                polyline.remove();
            }
            for (Polygon polygon : polygons) {
                polygon.remove();
            }
            polylines.clear();
            polygons.clear();
            this.routePoints.clear();
        }

        if (zoomToFirst) {
            // Centers on the first point of the first region at zoom 15, which also becomes the
            // cached zoom; this needs at least one region with at least one point.
            animateToPointWithZoom(routePoints.get(0).get(0), 15);//中心点定位第一个点
        }
        this.routePoints = routePoints;
        //绘制新的轮廓地图
        for (ArrayList<LatLng> points : routePoints) {
            // Each region gets a filled polygon and an outline, added at the same index in
            // polygons and polylines.
            polygons.add(addPolygon(points));
            polylines.add(addPolyline(points));
        }
    }


    /**
     * @apiNote 4.地图展示选中车辆标志物
     */
    public void showSelected(BikeInfo selected) {
        // Replaces whatever was shown with a single marker for this item and animates there at the
        // cached zoom.
        clearAll();
        this.schoolId = selected.getSchoolId();
        this.selectedItem = selected;
        this.selectedMarker = addItemMarker(selected);
        animateToPoint(selected.toLatLng());

        //空操作切换
        this.aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
    }


    /**
     * @apiNote 5.地图展示起点
     */
    public void showStart(BikeInfo start) {
        // Same as showSelected, but the item is kept as the start point.
        clearAll();
        this.schoolId = start.getSchoolId();
        this.startItem = start;
        startMarker = addItemMarker(start);
        this.animateToPoint(start.toLatLng());

        //空操作切换
        this.aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
    }


    /**
     * @apiNote 6.地图展示终点
     */
    public void showEnd(BikeInfo end) {
        // Same as showSelected, but the item is kept as the end point.
        clearAll();
        this.schoolId = end.getSchoolId();
        this.endItem = end;
        this.endMarker = addItemMarker(end);
        this.animateToPoint(end.toLatLng());

        //空操作切换
        this.aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });
    }

    /**
     * Wall-clock milliseconds of the latest fix, or null before any fix; callers can compare it
     * with the current time to judge how old getCurrentLatLng is.
     */
    public Long getLocationTime() {
        return locationTime;
    }
}

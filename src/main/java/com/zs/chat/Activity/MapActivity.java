/*
 * Lets the user pick a place on a map and hands it back to the calling screen as an activity
 * result. At creation a repeating location client starts, and only the first successful fix zooms
 * the camera to 17 and centres it on the user. Each time the camera settles, its centre is
 * reverse-geocoded, and the answer becomes myLocations: the centre's own address first, then
 * nearby POIs, then AOIs. AddressAdapter shows that list, and tapping a row puts the row's address
 * text, coordinates and title into the result intent and closes the screen. The activity's
 * lifecycle methods pass each step on to the map view, and onDestroy shuts down the location
 * client.
 */
package com.zs.chat.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdate;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.amap.api.services.poisearch.PoiSearch;
import com.zs.chat.Beans.MyLocation;
import com.zs.chat.Callback.BackPressCallback;
import com.zs.chat.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is its own location source for the map, location listener, camera listener, geocode
 * listener and click listener, so every callback lands on one of the methods below.
 */
public class MapActivity extends AppCompatActivity implements LocationSource, AMapLocationListener, AMap.OnCameraChangeListener, GeocodeSearch.OnGeocodeSearchListener, View.OnClickListener {
    private MapView mapView;
    private AMap aMap;

    private AMapLocationClient mLocationClient = null;
    private AMapLocationClientOption mLocationOption = null;
    /**
     * Set by activate and cleared by deactivate; onLocationChanged passes fixes to it so the map
     * can draw the location dot.
     */
    private LocationSource.OnLocationChangedListener mListener = null;
    private PoiSearch poiSearch;
    private AMapLocation amapLocation;
    private LatLonPoint centerlatp;
    private Marker marker2;
    private MarkerOptions markerOption;
    private ListView mlistview;
    /**
     * Only the first successful fix moves the camera; later fixes only update the dot, so they
     * never pull the view away from where the user has panned.
     */
    private boolean isFirstLoc = true;
    private List<AMapLocation> alladdress;
    private double latitude;
    private double longitude;
    private String addressName;
    MyLocation trueLocation;
    /**
     * Rebuilt as a new list by each successful reverse geocode, with the centre address at index
     * 0; the adapter reads this field on every call, so the new list shows after
     * notifyDataSetChanged.
     */
    List<MyLocation> myLocations = new ArrayList<>();
    public static boolean refresh = false;
    /**
     * Created on the first setadapter call and reused after that.
     */
    private AddressAdapter addressAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        ImageView titleImageView = (ImageView) findViewById(R.id.activity_map_title_iv);
        titleImageView.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.map);
        // The map view needs the saved state passed to it before init calls getMap on it.
        mapView.onCreate(savedInstanceState);
        mlistview = (ListView) findViewById(R.id.result);
        init();
    }

    private void init() {
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        aMap.setOnCameraChangeListener(this);//监听地图移动时间
        // Returning false leaves a marker tap to the map's default handling.
        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return false;
            }
        });

        UiSettings uiSettings = aMap.getUiSettings();
        // With this as the location source, turning on the location layer on the next line makes
        // the map hand a listener to activate.
        aMap.setLocationSource(this);// 设置定位监听
        uiSettings.setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
        aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false


        initLoc();

        // A tap zooms the camera to 17 and centres it on the tapped point; when the camera
        // settles, that point becomes the next address query.
        aMap.setOnMapClickListener(new AMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 17f);
                aMap.moveCamera(cameraUpdate);
            }
        });


    }


    //逆地址查询点周边
    public void locationquery(LatLonPoint lp) {
        // A new GeocodeSearch is built for each query, and its answer arrives later,
        // asynchronously, in onRegeocodeSearched.
        GeocodeSearch geocoderSearch = new GeocodeSearch(this);
        geocoderSearch.setOnGeocodeSearchListener(this);
        // Asks for the address and its surroundings within a radius of 200 around lp, in the map's
        // own coordinate system.
        RegeocodeQuery query = new RegeocodeQuery(lp, 200, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);
    }

    //poi周边查询
    public void PoiSearch(LatLonPoint lp) {

    }

    /**
     * 对地图操作的监听回调接口，包括 {@link com.amap.api.maps.AMap.OnCameraChangeListener#onCameraChange(CameraPosition)}反馈地图变化信息，以及{@link com.amap.api.maps.AMap.OnCameraChangeListener#onCameraChangeFinish(CameraPosition)}反馈地图终止变化信息
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Runs on every camera step while the map moves, not only when it stops.
        refresh = false;
        LatLng centerLatLng = new LatLng(cameraPosition.target.latitude, cameraPosition.target.longitude);
        int VisibleHeight = mapView.getHeight();
        int VisibleWidth = mapView.getWidth();
        // Each call adds a new marker that alternates between an azure and a red icon with a
        // period of 1.
        MarkerOptions mark = new MarkerOptions();
        mark.title("hei");
        mark.position(centerLatLng);
        ArrayList<BitmapDescriptor> list_icons = new ArrayList<BitmapDescriptor>();
        BitmapDescriptor azureIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
        BitmapDescriptor redIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
        list_icons.add(azureIcon);
        list_icons.add(redIcon);
        mark.icons(list_icons);
        mark.period(1);
        Marker marker = aMap.addMarker(mark);
        // The marker is pinned to the pixel centre of the map view, so it stays on the point that
        // onCameraChangeFinish will query.
        marker.setPositionByPixels(VisibleWidth / 2, VisibleHeight / 2);
    }

    /**
     * 对地图操作的监听回调接口，包括 {@link com.amap.api.maps.AMap.OnCameraChangeListener#onCameraChange(CameraPosition)}反馈地图变化信息，以及{@link com.amap.api.maps.AMap.OnCameraChangeListener#onCameraChangeFinish(CameraPosition)}反馈地图终止变化信息
     * onCameraChangeFinish()是在地图静止下才需要进行的 而onCameraChange()是地图移动时就执行的
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        refresh = false;
        // The point queried; onRegeocodeSearched takes row 0's point from the answer's own query, so
        // an older answer that comes back after a newer pan keeps its own point.
        centerlatp = new LatLonPoint(cameraPosition.target.latitude, cameraPosition.target.longitude);
        locationquery(centerlatp);
        // Redraws the list right away with the current myLocations; the list for the new centre
        // only arrives later, through onRegeocodeSearched.
        setadapter();
    }

    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
        // On any code other than success, or a null address, myLocations keeps its old contents
        // and the list is only redrawn.
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                // Swaps in a new list rather than clearing the old one; the adapter reads the
                // field, so it picks up the swap.
                myLocations = new ArrayList<>();
                Log.i("tettdsd", myLocations.toString());
                addressName = result.getRegeocodeAddress().getFormatAddress();
                String City = result.getRegeocodeAddress().getCity();
                String District = result.getRegeocodeAddress().getDistrict();
                String Province = result.getRegeocodeAddress().getProvince();
                String Township = result.getRegeocodeAddress().getTownship();
                List<PoiItem> Pois = result.getRegeocodeAddress().getPois();
                List<AoiItem> Aois = result.getRegeocodeAddress().getAois();
                StreetNumber streetNumber = result.getRegeocodeAddress().getStreetNumber();
                // Row 0 is the queried point itself, with the full formatted address and the fixed
                // title "位置".
                trueLocation = new MyLocation();
                trueLocation.setAddressName(addressName);
                trueLocation.setLatlon(result.getRegeocodeQuery().getPoint());
                trueLocation.setCity(City);
                trueLocation.setDistrict(District);
                trueLocation.setProvince(Province);
                trueLocation.setTownship(Township);
                // The street and the house number are joined with no separator.
                trueLocation.setStreetnum(streetNumber.getStreet() + streetNumber.getNumber());
                trueLocation.setTitle("位置");
                myLocations.add(trueLocation);
                // Each POI becomes a row with an empty address name, its own point, and its
                // snippet as the street text.
                Iterator<PoiItem> iterator = Pois.iterator();
                while (iterator.hasNext()) {
                    PoiItem poiItem = iterator.next();
                    Log.i("test9999", "getLatLonPoint " + poiItem.getTitle());
                    trueLocation = new MyLocation();
                    trueLocation.setAddressName("");
                    trueLocation.setLatlon(poiItem.getLatLonPoint());
                    trueLocation.setCity(City);
                    trueLocation.setDistrict(District);
                    trueLocation.setProvince(Province);
                    trueLocation.setTownship(Township);
                    trueLocation.setStreetnum(poiItem.getSnippet());
                    // Log.i throws when its message is null, so a POI's snippet is logged as text.
                    Log.i("tests", String.valueOf(poiItem.getSnippet()));
                    trueLocation.setTitle(poiItem.getTitle());
                    myLocations.add(trueLocation);
                }

                // AOI rows come after the POIs; each one carries the centre's formatted address
                // and street, but takes the AOI's own centre point and name.
                Iterator<AoiItem> aoiItemIterator = Aois.iterator();
                while (aoiItemIterator.hasNext()) {
                    AoiItem mAoiItem = aoiItemIterator.next();
                    trueLocation = new MyLocation();
                    trueLocation.setAddressName(addressName);
                    trueLocation.setLatlon(mAoiItem.getAoiCenterPoint());
                    trueLocation.setCity(City);
                    trueLocation.setDistrict(District);
                    trueLocation.setProvince(Province);
                    trueLocation.setTownship(Township);
                    trueLocation.setStreetnum(streetNumber.getStreet() + streetNumber.getNumber());
                    trueLocation.setTitle(mAoiItem.getAoiName());
                    myLocations.add(trueLocation);
                }
            }
        }
        Log.i("tettdsd", myLocations.toString());

        setadapter();
    }


    /**
     * The first call creates the adapter and attaches it to the list; later calls only tell it
     * that the data changed.
     */
    private void setadapter() {
        Log.i("tesr", myLocations.toString());
        if (addressAdapter == null) {
            addressAdapter = new AddressAdapter();
            mlistview.setAdapter(addressAdapter);
        } else {
            addressAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_map_title_iv:
                // Closing through the title image sets no result, so the caller gets the default
                // cancelled result.
                finish();
                break;
        }
    }

    /**
     * Reads the activity's myLocations field directly instead of keeping its own copy, so row 0 is
     * always the centre entry.
     */
    class AddressAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return myLocations.size();
        }

        @Override
        public Object getItem(int position) {
            return myLocations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, because entries have no stable key.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            if (convertView == null) {
                // The ViewHolder constructor tags the new view with itself, which is how the else
                // branch gets it back from a recycled view.
                convertView = View.inflate(parent.getContext(), R.layout.item, null);
                vh = new ViewHolder(convertView);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            // Row 0 shows and returns the centre's full address; every other row its district,
            // township and street.
            if (position == 0) {
                vh.location_name.setText(myLocations.get(position).getTitle());
                vh.location_place.setText(myLocations.get(position).getAddressName());
            } else {
                vh.location_name.setText(myLocations.get(position).getTitle());
                vh.location_place.setText(myLocations.get(position).getDistrict() + myLocations.get(position).getTownship() + myLocations.get(position).getStreetnum());
            }
            // A new listener is set on every bind, so a recycled row always answers for the
            // position it currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The key is named "LatLonPoint" but holds the address text, while the real
                    // coordinates go in separately below.
                    if (position == 0) {
                        intent.putExtra("LatLonPoint", myLocations.get(position).getAddressName());
                    } else {
                        // The address text for a non-centre row is built as province + city +
                        // district + township + street text, with no separators.
                        intent.putExtra("LatLonPoint", myLocations.get(position).getProvince() + myLocations.get(position).getCity() + myLocations.get(position).getDistrict() + myLocations.get(position).getTownship() + myLocations.get(position).getStreetnum());
                    }
                    // The coordinates go in as doubles under two separate keys.
                    intent.putExtra("Latitude", myLocations.get(position).getLatlon().getLatitude());
                    intent.putExtra("Longitude", myLocations.get(position).getLatlon().getLongitude());
                    intent.putExtra("Title", myLocations.get(position).getTitle());
                    // RESULT_OK together with the extras is what the caller reads once finish
                    // returns it there.
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
            return vh.convertView;
        }
    }

    /**
     * Static, so it holds no reference to the activity; the constructor stores it as the row
     * view's tag.
     */
    private static class ViewHolder {
        View convertView;
        TextView location_name;
        TextView location_place;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            this.location_name = (TextView) convertView.findViewById(R.id.location_name);
            this.location_place = (TextView) convertView.findViewById(R.id.location_place);
            convertView.setTag(this);
        }
    }

    /**
     * The client uses high accuracy, asks for addresses, runs active Wi-Fi scans and turns off
     * mock locations.
     */
    private void initLoc() {
        // 初始化定位
        mLocationClient = new AMapLocationClient(getApplicationContext());
        // 设置定位回调监听
        mLocationClient.setLocationListener(this);
        //初始化AMapLocationClientOption对象
        mLocationOption = new AMapLocationClientOption();
        // 设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mLocationOption.setNeedAddress(true);
        // Repeating mode: fixes keep coming every interval until onDestroy stops the client.
        mLocationOption.setOnceLocation(false);
        mLocationOption.setWifiActiveScan(true);
        mLocationOption.setMockEnable(false);
        // Interval in milliseconds, so a fix comes about every 2 seconds while the screen is
        // alive.
        mLocationOption.setInterval(2000);
        mLocationClient.setLocationOption(mLocationOption);
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
        // 在定位结束后，在合适的生命周期调用onDestroy()方法
        // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
        mLocationClient.startLocation();
    }


    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // Calls resume on each back-press callback registered in MainApplication; the size check
        // only skips an empty collection.
        if (MainApplication.BackPressCallbacks.size() > 0) {
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.resume();
            }
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
        if (MainApplication.BackPressCallbacks.size() > 0) {
            // Calls pause on each registered back-press callback, to match the calls made in
            // onResume.
            for (BackPressCallback backPressCallback : MainApplication.BackPressCallbacks) {
                backPressCallback.pause();
            }
        }
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Passes the state to the map view so it can restore itself in onCreate.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * 方法必须重写
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener, then stops and destroys the location client.
        mLocationClient.unRegisterLocationListener(this);
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        // The map view is destroyed last, after the location client has stopped sending fixes.
        mapView.onDestroy();
    }

    /**
     * 激活定位
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        // The map calls this when the location layer is turned on; fixes are forwarded to this
        // listener.
        mListener = onLocationChangedListener;
    }


    /**
     * 停止定位
     */
    @Override
    public void deactivate() {
        mListener = null;
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Keeps the latest fix, including a failed one, in the field.
        this.amapLocation = amapLocation;
        // A fix that arrives after deactivate has set mListener to null is not shown on the map.
        if (mListener != null)
            mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
        if (amapLocation != null) {
            if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                //定位成功回调信息，设置相关消息
                amapLocation.getLocationType();//获取当前定位结果来源，如网络定位结果，详见定位类型表
                amapLocation.getLatitude();//获取纬度
                amapLocation.getLongitude();//获取经度
                amapLocation.getAccuracy();//获取精度信息
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = new Date(amapLocation.getTime());
                df.format(date);//定位时间
                amapLocation.getAddress();//地址，如果option中设置isNeedAddress为false，则没有此结果，网络定位结果中会有地址信息，GPS定位不返回地址信息。
                amapLocation.getCountry();//国家信息
                amapLocation.getProvince();//省信息
                amapLocation.getCity();//城市信息
                amapLocation.getDistrict();//城区信息
                amapLocation.getStreet();//街道信息
                amapLocation.getStreetNum();//街道门牌号信息
                amapLocation.getCityCode();//城市编码
                amapLocation.getAdCode();//地区编码
                // On the first successful fix the camera first zooms to 17 and then centres on the
                // fix; the dot is updated again after the moves.
                if (isFirstLoc) {
                    aMap.moveCamera(CameraUpdateFactory.zoomTo(17));
                    aMap.moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude())));
                    if (mListener != null)
                        mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                    isFirstLoc = false;
                }


            } else {
                //显示错误信息LocationErrCode是错误标识，Locationdetail是错误信息，errInfo是错误信息，详见错误标识表Location错误码表。
                Log.e("AmapError", "location Error, ErrCode:"
                        + amapLocation.getErrorCode() + ", errInfo:"
                        + amapLocation.getErrorInfo());
                // With the repeating client, a location that keeps failing shows this toast again
                // on every interval.
                Toast.makeText(getApplicationContext(), "定位失败", Toast.LENGTH_SHORT).show();
            }
        }
    }
}

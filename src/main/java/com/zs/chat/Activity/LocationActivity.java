/*
 * Shows one point on an AMap 2D map: the latitude and longitude extras, 0 when absent, center the
 * camera at zoom 17 under a marker. BaseActivity.onCreate calls loadView, so mapView is already
 * found when this onCreate continues. Each lifecycle callback is forwarded to the MapView, which
 * needs them to draw and release its resources.
 */
package com.zs.chat.Activity;

import android.os.Bundle;
import android.view.View;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.zs.chat.Base.BaseActivity;
import com.zs.chat.R;

/**
 * 显示位置消息中的位置
 */
public class LocationActivity extends BaseActivity {

    private MapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseActivity has attached the layout by now; the map needs its own onCreate before getMap.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();
        // LatLng takes latitude first; missing extras give the point 0,0.
        LatLng latLng = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        // moveCamera jumps straight to the point without animation.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17f));
        aMap.addMarker(new MarkerOptions().position(latLng));
    }

    @Override
    public View setCreateView() {
        return View.inflate(this, R.layout.activity_location, null);
    }

    @Override
    public void loadView() {
        mapView = (MapView) findViewById(R.id.map_location);
    }

    @Override
    public void loadData() {
        isShowBackIcon(true);
        isShowRight(false);
        setMiddleTitlt("位置信息");
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}

/*
 * Feeds MapActivity hand-made location and reverse-geocode callbacks directly. A failed location
 * fix must toast. A successful geocode answer must fill the result list with the formatted
 * address, its POI and its AOI, and a later failed answer must leave that list as it is. Tapping a
 * row must finish the screen with RESULT_OK and return that row's address, coordinates and title
 * to the caller.
 */
package com.zs.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.AoiItem;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.geocoder.StreetNumber;
import com.zs.chat.Activity.MapActivity;
import com.zs.chat.start.Host;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LocationPickerTest extends AppTestBase {

    @Test
    public void geocodeAnswerFillsListAndTappedRowGoesBackToCaller() {
        MapActivity map = Host.show(MapActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapActivity.class));
        map.deactivate();
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(12);
        // A fix carrying error code 12 must give the location-failed toast.
        map.onLocationChanged(fix);
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
        map.onCameraChangeFinish(new CameraPosition(new LatLng(31.2304, 121.4737), 17, 0, 0));
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("上海市黄浦区南京东路100号");
        address.setProvince("上海市");
        address.setCity("上海市");
        address.setDistrict("黄浦区");
        address.setTownship("南京东路街道");
        StreetNumber number = new StreetNumber();
        number.setStreet("南京东路");
        number.setNumber("100号");
        address.setStreetNumber(number);
        address.setPois(Arrays.asList(new PoiItem("p1", new LatLonPoint(31.2310, 121.4740), "和平饭店", "南京东路20号")));
        AoiItem aoi = new AoiItem();
        aoi.setName("外滩");
        aoi.setLocation(new LatLonPoint(31.2400, 121.4900));
        address.setAois(Collections.singletonList(aoi));
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(31.2304, 121.4737), 200, GeocodeSearch.AMAP);
        map.onRegeocodeSearched(new RegeocodeResult(query, address), AMapException.CODE_AMAP_SUCCESS);
        Host.idle();

        // A timeout answer with a null result comes after the good one; the list must still hold
        // the three rows from the first answer.
        map.onRegeocodeSearched(null, AMapException.CODE_AMAP_CLIENT_SOCKET_TIMEOUT_EXCEPTION);
        Host.idle();
        ListView list = map.findViewById(R.id.result);
        // Three rows are expected: the formatted address first, then the single POI, then the
        // single AOI.
        assertEquals(3, list.getChildCount());
        // POI place is district, township and POI snippet (黄浦区 + 南京东路街道 + 南京东路20号); AOI place is
        // district, township, street and number (黄浦区 + 南京东路街道 + 南京东路 + 100号).
        String[][] shown = {{"位置", "上海市黄浦区南京东路100号"}, {"和平饭店", "黄浦区南京东路街道南京东路20号"},
                {"外滩", "黄浦区南京东路街道南京东路100号"}};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.location_name)).getText().toString());
            assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.location_place)).getText().toString());
        }

        list.getChildAt(1).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        Intent back = shadowOf(map).getResultIntent();
        // The returned string is province, city, district, township and snippet: 上海市 + 上海市 + 黄浦区 +
        // 南京东路街道 + 南京东路20号. The coordinates are the POI's own, not the camera center.
        assertEquals("上海市上海市黄浦区南京东路街道南京东路20号", back.getStringExtra("LatLonPoint"));
        assertEquals(31.2310, back.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(121.4740, back.getDoubleExtra("Longitude", 0), 1e-9);
        assertEquals("和平饭店", back.getStringExtra("Title"));
    }
}

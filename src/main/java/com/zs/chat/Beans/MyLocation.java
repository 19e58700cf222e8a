/*
 * Plain bean for one place from the location picker: an address name, a LatLonPoint from AMap's
 * services, the administrative parts of the address and a title. Every field is set and read
 * through accessors with no checks.
 */
package com.zs.chat.Beans;

import com.amap.api.services.core.LatLonPoint;

/**
 * A place offered by the location picker.
 */
public class MyLocation {

    private String AddressName;
    /**
     * Coordinates are kept as the map services' LatLonPoint, separate from the text fields.
     */
    private LatLonPoint Latlon;
    private String City;
    private String District;
    private String Province;
    private String Township;
    private String Streetnum;
    /**
     * The place's display name, separate from AddressName.
     */
    private String Title;

    public String getAddressName() {
        return AddressName;
    }

    public void setAddressName(String addressName) {
        AddressName = addressName;
    }

    public LatLonPoint getLatlon() {
        return Latlon;
    }

    public void setLatlon(LatLonPoint latlon) {
        Latlon = latlon;
    }

    public String getCity() {
        return City;
    }

    public void setCity(String city) {
        City = city;
    }

    public String getDistrict() {
        return District;
    }

    public void setDistrict(String district) {
        District = district;
    }

    public String getProvince() {
        return Province;
    }

    public void setProvince(String province) {
        Province = province;
    }

    public String getTownship() {
        return Township;
    }

    public void setTownship(String township) {
        Township = township;
    }

    public String getStreetnum() {
        return Streetnum;
    }

    public void setStreetnum(String streetnum) {
        Streetnum = streetnum;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }
}

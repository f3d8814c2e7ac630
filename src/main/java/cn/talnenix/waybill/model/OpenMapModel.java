package cn.talnenix.waybill.model;

/**
 * A route to open in a map app: the app's key, then the start and the end point with their names.
 */
public class OpenMapModel {

    /*地图包名*/
    public String key;
    /*起点*/
    public double slat;
    public double slon;
    public String sname;
    /*终点*/
    public double dlat;
    public double dlon;
    public String dname;

    public String getKey() {
        return key;
    }

    public double getSlat() {
        return slat;
    }

    public double getSlon() {
        return slon;
    }

    public String getSname() {
        return sname;
    }

    public double getDlat() {
        return dlat;
    }

    public double getDlon() {
        return dlon;
    }

    public String getDname() {
        return dname;
    }
}

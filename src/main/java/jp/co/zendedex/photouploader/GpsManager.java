package jp.co.zendedex.photouploader;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Created with new, not started as an activity. Only the Context argument is used, to obtain
 * LOCATION_SERVICE; the API key is not read.
 */
public class GpsManager extends Activity implements LocationListener {

    private LocationManager locationManager;
    /**
     * Starts as an empty Location with time 0, so getLatitude and getLongitude return 0 until the
     * first update.
     */
    private Location nowLocation = new Location("");

    public GpsManager(Context context, String apiKey){
        locationManager =(LocationManager)context.getSystemService(LOCATION_SERVICE);
    }

    public void enableGPS(){
        //NETWORK情報を有効に
        if (isEnableNetworkSencer()) {
            // Network updates come at most every 1000 ms and 1000 m, and GPS updates every 59999
            // ms and 1 m. Both use this listener, so removeUpdates stops both.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                    1000, 1000, this);
        }
        //GPS情報を有効に
        if (isEnableGpsSencer()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                    59999, 1, this);
        }
    }

    public void disableGPS(){
        locationManager.removeUpdates(this);
    }

    public double getLatitude(){
        return nowLocation.getLatitude();
    }

    public double getLongitude(){
        return nowLocation.getLongitude();
    }

    public boolean isEnableGpsSencer(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isEnableNetworkSencer(){
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    //位置情報が変化した時に呼ばれる。
    @Override
    public void onLocationChanged(Location location) {
        // A GPS fix always replaces the stored one. A network fix replaces it when it is more than
        // 300000 ms newer, or when its accuracy value is smaller (a smaller value is a narrower error
        // radius). Because the stored time starts at 0, the first fix always passes the time check.
        if(nowLocation == null                                                   //初回
                || location.getProvider().equals(LocationManager.GPS_PROVIDER)   //新しい位置情報がGPSの場合
                || ((location.getTime() - nowLocation.getTime()) > (5 * 60 * 1000)) //前回から5分を超えて経過した場合
                || location.getAccuracy() < nowLocation.getAccuracy()){          //精度の値が前回より小さい場合
            nowLocation = location;
            Log.v(GpsManager.class.getName(), "LocationChanged lat:" + nowLocation.getLatitude() + " lon:" + nowLocation.getLongitude());
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}

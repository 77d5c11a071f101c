/*
 * Lets the user view and choose a map location for one time-entry row, identified by the "autoid"
 * intent extra, and writes the chosen address text and coordinates back to tblTimeEntry through
 * TimeEntryRepo. onCreate reads the row's saved coordinates, location text and lock flag and
 * requests fine-location permission; onMapReady then either shows the saved point or, when geolat
 * is "0" or "0.0", derives a point from the last known device location or TrackGPS and
 * reverse-geocodes it into an address. Long-clicking the map reverse-geocodes the pressed point,
 * replaces the single tracked marker and saves it unless the entry is locked, while findLocation
 * only moves the marker to a searched place. m_geolat is shared state: getCurrentLocation may
 * overwrite it, which changes the branch that onMapReady takes afterwards.
 */
package com.zallalio.ttn;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zallalio.ttn.Network.TrackGPS;
import com.zallalio.ttn.Structs.TimeEntryRepo;
import com.zallalio.ttn.misc.PermissionUtils;

import java.io.IOException;
import java.util.List;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback
{
    /**
     * Request code passed by checkLocationPermission so the permission result can be matched to
     * that request.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    UtilityFunctions util;
    private Context mContext;
    private GoogleMap mMap;
    private boolean permissionDenied = false;
    /**
     * Request code used only by enableMyLocation, separate from the 99 used by
     * checkLocationPermission.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Kept as text from the intent; "0" or "0.0" means the row has no location yet, and onMapReady
     * tests exactly those two strings.
     */
    private String m_geolat;
    private String m_geolng;
    /**
     * Address text already stored for the row, shown in toasts and as the marker title when
     * loading a saved point.
     */
    private String m_location;
    /**
     * Row key used in every UPDATE, quoted through sqlLiteral.
     */
    private String m_autoid;
    /**
     * When true the row's location must not change: every save path skips its UPDATE and only
     * shows the stored location.
     */
    private boolean m_locked;
    /**
     * The one replaceable marker: long-click, search and getCurrentAddress remove it before adding
     * their own.
     */
    Marker marker;
    private Location gps_loc;
    private Location network_loc;
    private Location final_loc;
    /**
     * Written by getCurrentLocation and read by getCurrentAddress, so these fields carry the
     * device fix between the two methods.
     */
    double latitude;
    double longitude;
    public Criteria criteria;
    /**
     * Set by getCurrentLocation from an empty Criteria; may hold the text "null" when no provider
     * is returned.
     */
    public String bestProvider;

    /**
     * Created only in onMapReady when the row has no location and getCurrentLocation did not
     * supply one.
     */
    private TrackGPS gps;

    private final String TAG = "MAPTEST";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;
        util = new UtilityFunctions(mContext);
        setContentView(R.layout.activity_map);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        EditText editText1 = findViewById(R.id.editText1);
        editText1.setBackgroundResource(R.drawable.edittext_focus_square);

        Intent intent = getIntent();
        // Missing extras give null strings here, and a missing "locked" extra means unlocked.
        m_autoid = intent.getStringExtra("autoid");
        m_geolat = intent.getStringExtra("geolat");
        if (m_geolat == null) m_geolat = "0"; // a new entry's geolat is NULL in the table: no location yet
        m_geolng = intent.getStringExtra("geolng");
        m_location = intent.getStringExtra("location");
        m_locked = intent.getBooleanExtra("locked",false);
        Log.d(TAG, "1load lat=" + m_geolat);
        Log.d(TAG, "1load lng=" + m_geolng);
        Log.d(TAG, "1load loc=" + m_location);

        // Check if location permissions are enabled and if not request
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Before Marshmallow, permissions are granted at install time, so no runtime request
            // is needed.
            checkLocationPermission();
        }
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Shows the saved location, or looks up the current one if none is saved.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady");
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) //Code for Marshmallow and above
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mMap.setMyLocationEnabled(true); //  turn on My Location Layer which shows the user's location on the map.
                Log.d(TAG, "1 onMapReady-location enabled");
            } // end of checkSelfPermission
        }
        else
        {
            // Below Marshmallow the permission was granted at install, so the layer is enabled
            // without a runtime check.
            mMap.setMyLocationEnabled(true);
            Log.d(TAG, "2 onMapReady-location enabled");
        } //endif Build

        if (mMap != null)
        {
            // When no location is saved, try the device's last known fix first; a success replaces
            // m_geolat, so the later check at the end of this method takes the loading branch
            // instead of the TrackGPS fallback.
            if (m_geolat.equals("0.0") || m_geolat.equals("0") )
            {
                Log.d(TAG, "3 getcurrentlocation");
                getCurrentLocation();
            }
            else
            {
                Log.d(TAG, "3 getcurrentlocation");
            }
            /////////////////////////////////////////////////////////////////////////////
            //  USER HAS LONG CLICKED ON MAP TO SELECT A NEW LOCATION
            /////////////////////////////////////////////////////////////////////////////
            mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener()
            {
                @Override
                public void onMapLongClick(LatLng latLng)
                {
                    Address address;

                    Geocoder geocoder = new Geocoder(mContext);
                    List<Address> addresses = null;
                    try
                    {
                        // Asks for at most one address; an IOException, raised when the geocoder
                        // cannot reach its service, ends the handler with no marker and no save.
                        addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                    }
                    catch (IOException e)
                    {
                        return ;
                    }
                    // no address found for this point
                    if (addresses == null || addresses.isEmpty()) return;
                    address = addresses.get(0);
                    // Removing the previous marker keeps exactly one user-chosen marker on the
                    // map.
                    if (marker != null) marker.remove();

                    // Green distinguishes a long-click choice from the default-coloured markers
                    // added elsewhere.
                    MarkerOptions markerOption = new MarkerOptions()
                        .title(address.getLocality())
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))
                        .position(new LatLng(latLng.latitude, latLng.longitude));
                    marker = mMap.addMarker(markerOption);

                    // Joins street line, locality and region with spaces, for example "10 Main
                    // St", "Springfield", "IL" gives "10 Main St Springfield IL"; a missing part
                    // becomes the text "null".
                    String addressStr = String.format("%s %s %s", address.getAddressLine(0), address.getLocality(), address.getAdminArea());
                    if (m_locked == false)
                    {
                        TimeEntryRepo teRepo = new TimeEntryRepo(MapsActivity.this);
                        // Single quotes in the address are doubled so they stay inside the SQL
                        // string literal, for example "O'Hare" becomes 'O''Hare'; coordinates are
                        // appended as plain decimal numbers.
                        String sql = "UPDATE tblTimeEntry SET location = '" + addressStr.replace("'", "''") + "',geolat = "
                            + latLng.latitude + ",geolong = " + latLng.longitude + " WHERE AutoID = " + sqlLiteral(m_autoid);
                        teRepo.exec_sql(sql);

                        Log.d(TAG, "SAVE lat=" + latLng.latitude);
                        Log.d(TAG, "SAVE lng=" + latLng.longitude);
                        Log.d(TAG, "SAVE loc=" + addressStr);
                        Log.d(TAG, "SAVE aid=" + m_autoid);
                        String message = "Setting Location:\n" + addressStr;
                        util.CustomToast(mContext, message,5,false);
                    }
                    else
                    {
                        // A locked row keeps its stored location: the marker still moves on the
                        // map, but nothing is written and the toast shows the old address.
                        String message = "Location already submitted:\n" + m_location;
                        util.CustomToast(mContext, message,5,true);
                    }
                }
            });

        }
        else
        {
            Log.d(TAG, " SET LOCATION");
            double sydney_lat = -34.0;
            double sydney_lng = 151.0;
            LatLng sydney = new LatLng(sydney_lat, sydney_lng);
            mMap.addMarker(new MarkerOptions().position(sydney).title("Sydney"));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(sydney));

        }
        /////////////////////////////////////////////////////////////////////////////
        //  CHECK IF WE HAVE A POINT TO LOAD OR CURRENT LOCATION NOT ALREADY PROCESSED
        /////////////////////////////////////////////////////////////////////////////
        if (m_geolat.equals("0") || m_geolat.equals("0.0")) // Will only hit this if first time and no location already defined
        {
            Log.d(TAG, "onmapready getlat=0");

            gps = new TrackGPS(mContext);
            if (gps.canGetLocation())
            {
                Address address;

                // These locals shadow the latitude and longitude fields, so getCurrentAddress,
                // which reads the fields, is not used on this path.
                double longitude = gps.getLongitude();
                double latitude = gps.getLatitude();

                Geocoder geocoder = new Geocoder(mContext);

                List<Address> addresses = null;
                try
                {
                    addresses = geocoder.getFromLocation(latitude, longitude, 1);
                }
                catch (IOException e)
                {
                    return ;
                }

                // The catch also covers a null or empty address list, in which case nothing is
                // drawn or saved.
                try
                {
                    address = addresses.get(0);
                    if (marker != null) marker.remove();
                    String addressStr = String.format("%s %s %s", address.getAddressLine(0), address.getLocality() , address.getAdminArea());
                    /////////////////////////////////////////////////////////////////////////////
                    //  SAVE THE DEFAULT LOCATION TO THE DATABASE
                    /////////////////////////////////////////////////////////////////////////////
                    TimeEntryRepo teRepo = new TimeEntryRepo(this);
                    String sql = "UPDATE tblTimeEntry SET location = '" + addressStr.replace("'", "''") + "',geolat = "+ latitude + ",geolong = " + longitude + " WHERE AutoID = " + sqlLiteral(m_autoid);

                    // The statement is always built but runs only for an unlocked row; the marker
                    // and camera move either way.
                    if (m_locked == false) teRepo.exec_sql(sql);

                    Log.d(TAG, "NO LOCATION SET - SET DEFAULT");
                    LatLng current_ll = new LatLng(latitude, longitude);
                    Log.d(TAG," latitude=" + latitude );
                    Log.d(TAG,"longitude=" + longitude);
                    mMap.addMarker(new MarkerOptions().position(current_ll).title(addressStr));
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(current_ll));
                    // The camera is first placed on the point, then zoomed to street level 17.
                    mMap.animateCamera( CameraUpdateFactory.zoomTo( 17.0f ) );
                }
                catch(Exception e)
                {
                    return ;
                }

            } // endif canGetLocation
            else
            {
                // Without a fix from TrackGPS, the user is shown its settings alert instead of a
                // marker.
                gps.showSettingsAlert();
            }

        }
        else
        {
            Log.d(TAG, "LOADING LOCATION:" + m_location);
            Log.d(TAG, "LOADING LAT:" + m_geolat);
            Log.d(TAG, "LOADING LNG:" + m_geolng);
            // Both strings are parsed as decimals, for example "51.5074" gives 51.5074; this
            // branch also runs after getCurrentLocation has replaced m_geolat with a live fix.
            LatLng current_ll = new LatLng(Double.parseDouble(m_geolat), Double.parseDouble(m_geolng));
            mMap.addMarker(new MarkerOptions().position(current_ll).title(m_location));

            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(Double.parseDouble(m_geolat), Double.parseDouble(m_geolng)));
            CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(m_geolat), Double.parseDouble(m_geolng)), 18);
            mMap.animateCamera(center);
            // A new animateCamera call cancels the running one, so the camera ends on the same
            // centre at zoom 18.
            mMap.animateCamera(zoom);
            try
            {
                // A toast appears only when the row has some non-empty address text.
                if (m_location != null && !m_location.equals("") )
                {
                    util.CustomToast(mContext, m_location, 3,false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

    }

    /**
     * Returns true only when fine location is already granted; otherwise it starts an asynchronous
     * request and returns false whether or not a rationale should be shown, since both branches
     * make the same request.
     */
    public boolean checkLocationPermission()
    {
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {   // not granted, get permission
            android.util.Log.d(TAG, "checkLocationPermission=NOT GRSNTED");
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) //
            {   //  explain in user why need security access
                android.util.Log.d(TAG, "checkLocationPermission=ASK USER");
                // Prompt the user once explanation has been shown
                ActivityCompat.requestPermissions((Activity)mContext, //Activity activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},//String[]permissions,
                        MY_PERMISSIONS_REQUEST_LOCATION  //int requestCode
                );
            }
            else
            {   //  permission not yet granted, try again
                android.util.Log.d(TAG, "checkLocationPermission=REQUEST PERM");
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions((Activity)mContext, //Activity activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},//String[]permissions,
                        MY_PERMISSIONS_REQUEST_LOCATION);  //int requestCode
                // MY_PERMISSIONS_REQUEST_LOCATION is an app-defined int constant. The callback method gets the result of the request.
            }
            // The user's answer arrives later in the permission-result callback, so false here
            // means "not yet", not "denied".
            return false;
        }
        else
        {   // permission granted
            return true;
        }
    }
    /**
     * This method is used to find location for the  entered location
     * '@parm v'is used to referance the view
     * */
    public void findLocation(View v) throws IOException
    {
        // get The User Entered Location By Converting into String
        EditText searchBox=(EditText)findViewById(R.id.editText1);
        // The search box text is forward-geocoded to one place, and only the camera and marker
        // move; unlike a long-click, nothing is saved to the row.
        String location = searchBox.getText().toString();
        Geocoder geoCoder =new Geocoder(this);

        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // The soft keyboard is hidden first so it does not cover the map when the camera
            // moves.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        //1 is the max number of results
        Log.d(TAG, "FIND LOC:" + location );
        if(location.length()>0)
        {
            // An IOException from the geocoder is not caught here and leaves the method through
            // its throws clause.
            List addressList=geoCoder.getFromLocationName(location,1);
            Log.d(TAG, "list:" + addressList.toString() );
            try
            {
                // An empty result list throws IndexOutOfBoundsException, which the catch below
                // prints, leaving the map unchanged.
                Address address = (Address) addressList.get(0);
                String locality = address.getLocality();

                // Zoom 15 frames the searched place more widely than the 17 and 18 used for the
                // row's own location.
                CameraUpdate camUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng( address.getLatitude(),address.getLongitude()), 15);
                mMap.moveCamera(camUpdate);

                if (marker != null) marker.remove();
                MarkerOptions markerOption = new MarkerOptions()
                    .title(locality)
                    .position(new LatLng(address.getLatitude(),address.getLongitude()));
                marker = mMap.addMarker(markerOption);
                Log.d(TAG, "locality:" + locality );
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
    * Enables the My Location layer if the fine location permission has been granted.
    */
    private void enableMyLocation()
    {   // [CHECK PERMISSION]
        Log.d(TAG, "ENABLE MY LOCATION");
        // Either fine or coarse permission is enough to enable the layer; permission is requested
        // only when both are missing.
        if (ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
        {   // Permission to access the location is missing. Show rationale and request permission
            Log.d(TAG, "requestLocationPermissions");

            PermissionUtils.requestLocationPermissions((AppCompatActivity)mContext, LOCATION_PERMISSION_REQUEST_CODE, true);
        }
        else
        {   // Access to the location has been granted to the app.
            mMap.setMyLocationEnabled(true);
            Log.d(TAG, "setMyLocationEnabled");
        } //endif
    }

    /**
     * Displays a dialog with error message explaining that the location permission is missing.
     */
    private void showMissingPermissionError()
    {
        PermissionUtils.PermissionDeniedDialog
                .newInstance(true).show(getSupportFragmentManager(), "dialog");
    }

    @Override
    protected void onResumeFragments()
    {
        super.onResumeFragments();
        // The flag is cleared right after showing the dialog so it appears once rather than on
        // every resume.
        if (permissionDenied)
        {
            // Permission was not granted, display error dialog.
            showMissingPermissionError();
            permissionDenied = false;
        }
    }


    /**
     * Reads the best provider's cached fix; a usable fix updates latitude, longitude and the
     * m_geolat and m_geolng strings and then geocodes and saves it. Any exception, including one
     * thrown from getCurrentAddress, is logged and leaves the sentinel state as it was before the
     * failing step.
     */
    private void getCurrentLocation() {

        try{

        Location location;
        LocationManager locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
        criteria = new Criteria();
        // Passing false lets getBestProvider pick among disabled providers too; String.valueOf
        // turns a null result into the text "null".
        bestProvider = String.valueOf(locationManager.getBestProvider(criteria, false));

            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "CHECK PERMISSIONS");
                // Without either location permission, the method returns silently and m_geolat
                // keeps its sentinel value.
                return;
            }
            Log.d(TAG, "bestProvider=" + bestProvider);
            // A provider with no cached fix returns null, handled by the else branch below.
            location = locationManager.getLastKnownLocation(bestProvider);

            if(location != null)
            {
                Log.d(TAG, "location != null");
                Log.e(TAG, "GPS is on");
                 latitude = location.getLatitude();
                 longitude = location.getLongitude();
                Log.e(TAG, "pos: " + latitude+","+longitude);
                // A latitude of exactly 0 is treated as no fix, so the sentinel stays and
                // onMapReady falls back to TrackGPS.
                if (latitude != 0)
                {
                    m_geolng = Double.toString(longitude);
                    // Storing the fix as text, for example 51.5074 becomes "51.5074", moves
                    // m_geolat off the sentinel.
                    m_geolat = Double.toString(latitude);
                     getCurrentAddress();
                }
                Log.d(TAG, "long=" + longitude);
                Log.d(TAG, "lat =" + latitude);

                }else{
                 Log.d(TAG, "location null = " + location);
                }
        }catch(Exception e)
        {
        Log.d(TAG, "getLocation ERROR=" + e.getMessage());
        e.printStackTrace();
        }
    }

    /**
     * Renders a value as a SQL literal: null gives the keyword NULL, and "42" gives '42' while
     * "a'b" gives 'a''b'.
     */
    private static String sqlLiteral(String value)
    {
        if (value == null) return "NULL";
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Reverse-geocodes the fix held in the latitude and longitude fields, replaces the tracked
     * marker and saves the address to the row unless it is locked.
     */
    private void getCurrentAddress()
    {
        Address address;

        Geocoder geocoder = new Geocoder(mContext);

        List<Address> addresses = null;
        try
        {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        }
        catch (IOException e)
        {
            // A geocoder I/O failure leaves the map and the row unchanged.
            return ;
        }

        // An empty list throws here, and the exception is caught by getCurrentLocation, its only
        // caller in this class.
        address = addresses.get(0);
        if (marker != null) marker.remove();

        MarkerOptions markerOption = new MarkerOptions()
            .title(address.getLocality())
            .position(new LatLng(latitude, longitude));
            Log.d(TAG, "ADD MARKER AT " + latitude + "," + longitude);
        marker = mMap.addMarker(markerOption);

        String addressStr = String.format("%s %s %s", address.getAddressLine(0), address.getLocality(), address.getAdminArea());
        Log.d(TAG, "getaddress()" + addressStr);

        // The same UPDATE as the long-click path, using the fields that getCurrentLocation just
        // set.
        if (m_locked == false)
        {
            TimeEntryRepo teRepo = new TimeEntryRepo(this);
            String sql = "UPDATE tblTimeEntry SET location = '" + addressStr.replace("'", "''") + "',geolat = "
                + latitude + ",geolong = " + longitude + " WHERE AutoID = " + sqlLiteral(m_autoid);
            teRepo.exec_sql(sql);

            Log.d(TAG, "SAVE lat=" + latitude);
            Log.d(TAG, "SAVE lng=" + longitude);
            Log.d(TAG, "SAVE loc=" + addressStr);
            Log.d(TAG, "SAVE aid=" + m_autoid);
            String message = "SETTING LOCATION:\n" + addressStr;

            util.CustomToast(mContext, message, 5,false);
        }
        else
        {
            // A locked row shows its stored address, not the one just looked up.
            String message = "SAVED LOCATION:\n" + m_location;
            util.CustomToast(mContext, message, 5,false);
        }
    }
}

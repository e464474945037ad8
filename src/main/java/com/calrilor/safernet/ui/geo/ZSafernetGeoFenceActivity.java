/*
 * Hosts the geofence editor map. Once the map is ready, it configures the controls, routes taps,
 * marker clicks and drags to a GeoFenceHolder, and loads the saved polygons. The navigation icon
 * doubles as the save button. canGoBack is refreshed from the holder's isEmpty after menu actions,
 * drag starts and saves, and it decides whether pressing the icon leaves the screen or uploads the
 * fence.
 */
package com.calrilor.safernet.ui.geo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.balysv.materialmenu.MaterialMenuDrawable;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.calrilor.safernet.R;
import com.calrilor.safernet.SafernetBaseActivity;
import com.calrilor.safernet.fr.ActiveProfileFragment;

public class ZSafernetGeoFenceActivity extends SafernetBaseActivity implements OnMapReadyCallback {

  /**
   * Camera zoom applied when the map first opens; loaded polygons later move the camera to zoom 7.
   */
  private static final int ZOOM_LEVEL = 14;

  private GoogleMap mMap;
  private Menu menu;
  private GeoFenceHolder geoFenceHolder;
  /**
   * True when the holder reported empty at the last refresh. It starts false, so before any
   * refresh the navigation icon saves.
   */
  private boolean canGoBack = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zsafernet_geo_fence);

    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
      .findFragmentById(R.id.map);
    // Everything map-related, the holder included, is set up in onMapReady once the map arrives.
    mapFragment.getMapAsync(this);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    mMap = googleMap;
    mMap.getUiSettings().setScrollGesturesEnabled(true);
    mMap.getUiSettings().setMapToolbarEnabled(true);
    mMap.getUiSettings().setZoomControlsEnabled(true);
    mMap.getUiSettings().setIndoorLevelPickerEnabled(true);
    mMap.getUiSettings().setRotateGesturesEnabled(true);
    mMap.getUiSettings().setTiltGesturesEnabled(true);
    mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    mMap.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_LEVEL));


    UiSettings uiSettings = mMap.getUiSettings();
    uiSettings.setZoomControlsEnabled(true);
    uiSettings.setZoomGesturesEnabled(true);
    uiSettings.setMyLocationButtonEnabled(true);
    // The my-location layer is enabled only if both fine and coarse location are already granted;
    // no permission is requested here.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
      == PackageManager.PERMISSION_GRANTED
      && ActivityCompat
      .checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED) {
      mMap.setMyLocationEnabled(true);
    }
    uiSettings.setScrollGesturesEnabled(true);
    uiSettings.setTiltGesturesEnabled(true);
    uiSettings.setRotateGesturesEnabled(true);

    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng latLng) {
        // Every tap adds a marker, so the icon switches to the save check right away and saves.
        canGoBack = false;
        changeIconState(MaterialMenuDrawable.IconState.CHECK);
        onMapClicked(latLng);
      }
    });


    mMap.setOnPolylineClickListener(new GoogleMap.OnPolylineClickListener() {
      @Override
      public void onPolylineClick(Polyline polyline) {
        geoFenceHolder.onPolylineClicked(polyline);
      }
    });
    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
      @Override
      public boolean onMarkerClick(Marker marker) {
        onMarkerClicked(marker);
        // Returning false keeps the map's default marker handling, which centres the camera on the
        // marker and shows its info window.
        return false;
      }
    });
    mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
      @Override
      public void onMarkerDragStart(Marker marker) {
        geoFenceHolder.onMarkerDragStart(marker);
        // Drag start resets the holder's savedPolygons, so the icon is refreshed at once.
        updateNaviMenuIfNeeded();
      }

      @Override
      public void onMarkerDrag(Marker marker) {
        geoFenceHolder.onMarkerDrag(marker);
      }

      @Override
      public void onMarkerDragEnd(Marker marker) {
        geoFenceHolder.onMarkerDragEnd(marker);
      }
    });

    // Assigned after the listeners are registered; their callbacks dereference this field.
    geoFenceHolder = new GeoFenceHolder(mMap, this);
    // The request is made with a null device.
    geoFenceHolder.loadPolygons(null);
  }


  private void onMarkerClicked(Marker marker) {
    geoFenceHolder.onMarkerClicked(marker);
  }

  private void onMapClicked(LatLng latLng) {
    geoFenceHolder.addMarker(latLng);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.z_mgr_geo_fence, menu);
    this.menu = menu;
    return true;
  }

  private void updateNaviMenuIfNeeded() {
    // Assigns canGoBack and sets the icon in one step: the arrow to leave when the holder is
    // empty, the check to save otherwise.
    if (!(canGoBack = geoFenceHolder.isEmpty())) {
      changeIconState(MaterialMenuDrawable.IconState.CHECK);
    } else {
      changeIconState(MaterialMenuDrawable.IconState.ARROW);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case R.id.mnu_geo_undo:
        geoFenceHolder.drawPolygon();
        break;
      case R.id.mnu_geo_clear:
        geoFenceHolder.clear();
        break;
      case R.id.mnu_geo_delete:
        geoFenceHolder.deleteCurrent();
        break;
    }

    // Every item, unknown ids included, ends with an icon refresh and is reported as handled.
    updateNaviMenuIfNeeded();
    return true;
  }

  private void savePolygons() {
    geoFenceHolder.savePolygons(new ActiveProfileFragment.IAction() {
      @Override
      public void onPre() {

      }

      @Override
      public void onDone() {
        // Called after success or failure, so the icon matches the holder's state once the request
        // ends; with no markers the holder never calls it.
        updateNaviMenuIfNeeded();
      }
    });
  }

  @Override
  protected void onNaviMenuClicked() {
    // Goes back only when the last refresh found the holder empty; otherwise the fence is
    // uploaded.
    if (canGoBack) {
      onBackPressed();
    } else {
      savePolygons();
    }
  }
}

/*
 * Keeps the user's geofence as map markers linked into a doubly linked chain, where each node
 * draws a line to its successor, and downloads or uploads that chain as a polygon. The screen's
 * map listeners feed taps, clicks and drags into it. The selected node (last, with its marker in
 * lastClicked) decides where a new marker is spliced in and which marker gets deleted. Saving
 * walks the chain from one end, or once round a closed ring, into a single list of points.
 * savedPolygons and the marker map together answer isEmpty, which the screen uses to choose
 * between going back and saving.
 */
package com.calrilor.safernet.ui.geo;

import android.app.Activity;

import androidx.core.util.Pair;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.calrilor.safernet.R;
import com.calrilor.safernet.fr.ActiveProfileFragment;
import com.calrilor.safernet.model.response.BaseResponse;
import com.calrilor.safernet.model.response.DeviceListResponse;
import com.calrilor.safernet.model.response.PolygonsResponse;
import com.calrilor.safernet.tools.IResponseHandler;
import com.calrilor.safernet.tools.RemoteEndpointFactory;
import com.calrilor.safernet.tools.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GeoFenceHolder {

  private Activity activity;

  /**
   * Lookup from each map marker to its chain node; HashMap order is arbitrary, so it says nothing
   * about chain order.
   */
  private Map<Marker, MarkerSequence> markers = new HashMap<>();
  private Marker lastClicked;
  private GoogleMap map;
  /**
   * Set by onPolygonsLoaded and onUpdated, and reset by addMarker and onMarkerDragStart; isEmpty
   * is true only when this is false and no markers exist.
   */
  private boolean savedPolygons = false;

  /**
   * Selected node: new markers are inserted after it, and onMarkerClicked may give it a closing
   * line. When it is null, the next tapped marker starts a chain of its own.
   */
  private MarkerSequence last = null;

  GeoFenceHolder(GoogleMap map, Activity activity) {
    this.map = map;
    this.activity = activity;
  }

  boolean isEmpty() {
    return !savedPolygons && markers.isEmpty();
  }

  /**
   * Removes every marker and line and drops the selection; savedPolygons is left as it is, so
   * isEmpty can stay false after a clear.
   */
  void clear() {
    for (Map.Entry<Marker, MarkerSequence> item : markers.entrySet()) {
      item.getKey().remove();
      if (item.getValue().polyline != null) {
        item.getValue().polyline.remove();
      }
    }

    lastClicked = null;
    last = null;
    map.clear();
    markers.clear();
  }

  /**
   * Unlinks the selected node and joins its neighbours with a fresh line. The selection is then
   * dropped, so the next tap starts a new chain instead of extending this one.
   */
  void deleteCurrent() {
    if (lastClicked != null) {
      MarkerSequence seq = markers.remove(lastClicked);
      if (seq.polyline != null) {
        seq.polyline.remove();
      }

      // prev's line ended at the deleted marker, so it goes too; it is redrawn below only when
      // there is a successor to connect to, else prev becomes the tail and next the head.
      if (seq.prev != null && seq.prev.polyline != null) {
        seq.prev.polyline.remove();
      }

      if (seq.next != null && seq.prev != null) {
        seq.prev.next = seq.next;
        seq.next.prev = seq.prev;
        redrawPolyline(seq.prev, seq.next.marker.getPosition());
      } else if (seq.prev != null) {
        seq.prev.next = null;
        seq.prev.polyline = null;
      } else if (seq.next != null) {
        seq.next.prev = null;
      }
      lastClicked.remove();
      lastClicked = null;
      last = null;
    }

    // A single survivor cannot form a fence, so it is wiped too: deleting B from A→B leaves only
    // A, and clear removes it. This check also runs when nothing was selected.
    if (markers.size() == 1) {
      clear();
    }
  }

  /**
   * Splices a new node in right after the selected one and selects it. With A→B and A selected, a
   * tap at X replaces A's line with A→X and gives X a line to B, making A→X→B. With the tail C
   * selected, only C→X is drawn and X has no line. With nothing selected, the marker is an
   * isolated node.
   */
  void addMarker(LatLng latLng) {
    MarkerOptions options = new MarkerOptions();
    options.draggable(true);
    options.position(latLng);
    options.flat(true);

    Marker marker = map.addMarker(options);
    MarkerSequence next = new MarkerSequence();
    next.marker = marker;
    if (last != null) {
      if (last.polyline != null) {
        last.polyline.remove();
      }
      last.polyline = createPolyline(last.marker.getPosition(), latLng);
      if (last.next != null) {
        next.polyline = createPolyline(marker.getPosition(), last.next.marker.getPosition());
      }

      next.next = last.next;
      next.prev = last;
      last.next = next;
      if (next.next != null) {
        next.next.prev = next;
      }
    }
    last = next;
    markers.put(marker, next);
    markMarker(marker);
    savedPolygons = false;
  }

  void onMarkerClicked(Marker marker) {
    MarkerSequence ms = markers.get(marker);
    // A node with no incoming line gets one from the selected node when that is another marker
    // with no outgoing line; clicking A in an open chain A→B→C with C selected adds C→A and
    // closes the ring.
    if (last != null && last != ms && last.next == null && (ms.prev == null || ms.prev.polyline == null)) {
      last.next = ms;
      ms.prev = last;
      last.polyline = createPolyline(last.marker.getPosition(), marker.getPosition());
    }
    markMarker(marker);
  }

  /**
   * Moves the selection: the new marker carries the title "..." and the previously selected one
   * loses its title, while last follows the marker's node.
   */
  private void markMarker(Marker marker) {
    MarkerSequence ms = markers.get(marker);
    marker.setTitle("...");
    if (lastClicked != null) {
      lastClicked.setTitle(null);
    }
    lastClicked = marker;
    last = ms;
  }

  void onMarkerDragStart(Marker marker) {
    savedPolygons = false;
    markMarker(marker);
    redrawPolylines(marker);
  }

  /**
   * Rebuilds both lines touching a moved marker: its own line keeps its old far end, and the
   * predecessor's line is pointed at the marker's current position.
   */
  private void redrawPolylines(Marker marker) {
    MarkerSequence ms = markers.get(marker);
    redrawPolyline(ms, null);
    if (ms.prev != null) {
      redrawPolyline(ms.prev, marker.getPosition());
    }
  }

  /**
   * Only a node that already has a line gets one back, so a tail stays without one. A null pos
   * keeps the line's current last point as its end.
   */
  private void redrawPolyline(MarkerSequence seq, LatLng pos) {
    LatLng from = seq.marker.getPosition();
    if (seq.polyline != null) {
      List<LatLng> points = seq.polyline.getPoints();
      LatLng to = pos;
      if (to == null) {
        to = points.get(points.size() - 1);
      }
      seq.polyline.remove();
      seq.polyline = createPolyline(from, to);
    }
  }

  /**
   * Runs on every drag step, so each step removes and re-adds up to two polylines.
   */
  void onMarkerDrag(Marker marker) {
    redrawPolylines(marker);
  }

  void onMarkerDragEnd(Marker marker) {
    markMarker(marker);
  }

  /**
   * Returns whichever node the HashMap iterates first, not the chain's start; savePolygons walks
   * back from it. Returns null when there are no markers.
   */
  private MarkerSequence getHead() {
    Iterator<Map.Entry<Marker, MarkerSequence>> iterator = markers.entrySet().iterator();
    if (iterator.hasNext()) {
      Map.Entry<Marker, MarkerSequence> pairs = iterator.next();
      return pairs.getValue();
    }
    return null;
  }

  /**
   * Uploads only the chain reachable from getHead's node, with all points under the key "1". With
   * no markers nothing is sent, and neither onPre nor onDone of action is called.
   */
  void savePolygons(ActiveProfileFragment.IAction action) {
    MarkerSequence head = getHead();
    // Back to the first marker of an open chain; in a closed ring any marker will do.
    MarkerSequence start = head;
    // For the ring A→B→C→A with B picked: start is B, the walk moves to A and then to C, and stops
    // because C.prev is B. The points are then read as C, A, B.
    while (head != null && head.prev != null && head.prev != start) {
      head = head.prev;
    }
    if (head != null) {
      MarkerSequence next = head;
      Map<String, List<Pair<Double, Double>>> polygons = new HashMap<>();

      do {
        LatLng pos = next.marker.getPosition();
        List<Pair<Double, Double>> points = polygons.get(1 + "");
        if (points == null) {
          points = new ArrayList<>();
          polygons.put(1 + "", points);
        }
        points.add(new Pair<>(pos.latitude, pos.longitude));
        next = next.next;
      } while (next != head && next != null);
      Utils.log("polygons: " + new Gson().toJson(polygons));
      action.onPre();
      RemoteEndpointFactory.create(activity).updatePolygons(null, polygons, new IResponseHandler<BaseResponse>() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onSuccess(BaseResponse response) {
          GeoFenceHolder.this.onUpdated();
          action.onDone();
        }

        @Override
        public void onFailure(int statusCode, Throwable t) {
          action.onDone();
        }
      });

    }
  }

  /**
   * savePolygons only sends when a head exists, so this is true only if every marker was removed
   * before the reply arrived.
   */
  private void onUpdated() {
    savedPolygons = markers.isEmpty();

  }

  /**
   * Each line is a clickable two-point polyline 20 pixels wide in the app's background colour;
   * callers remove the old line themselves.
   */
  private Polyline createPolyline(LatLng from, LatLng to) {
    PolylineOptions options = new PolylineOptions();
    options.width(20);
    options.clickable(true);
    options.color(Utils.getColor(R.color.z_mgr_color_background, activity));
    options.add(from, to);
    return map.addPolyline(options);
  }

  private boolean isDuplicated(LatLng from, LatLng to) {
    return from.latitude == to.latitude && from.longitude == to.longitude;
  }

  /**
   * Fetches the saved polygons; a failed request is ignored and the map is left as it is.
   */
  void loadPolygons(DeviceListResponse.Device device) {
    RemoteEndpointFactory.create(activity).getPolygons(device, new IResponseHandler<PolygonsResponse>() {
      @Override
      public void onStarted() {

      }

      @Override
      public void onSuccess(PolygonsResponse response) {
        onPolygonsLoaded(response);
      }

      @Override
      public void onFailure(int statusCode, Throwable t) {

      }
    });
  }

  /**
   * Each polygon's points are added in order, so every addMarker appends after the one before.
   * Clicking the first marker then closes the ring through onMarkerClicked. For points P1, P2, P3
   * the result is P1→P2→P3→P1, with P1 selected and the camera zoomed to level 7 on it. A single
   * point gets no closing line.
   */
  private void onPolygonsLoaded(PolygonsResponse response) {
    savedPolygons = !response.polygons.isEmpty();


    for (Map.Entry<String, List<Pair<Double, Double>>> p : response.polygons.entrySet()) {
      Marker markerFocused = null;
      for (Pair<Double, Double> pair : p.getValue()) {
        addMarker(new LatLng(pair.first, pair.second));
        if (markerFocused == null) {
          markerFocused = last.marker;
        }
      }

      if (markerFocused != null) {
        onMarkerClicked(markerFocused);
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(markerFocused.getPosition(), 7.0f));
      }
    }
  }

  void drawPolygon() {
  }

  void onPolylineClicked(Polyline polyline) {
  }


  // Node of a doubly linked chain of markers; polyline connects this marker to the next one.
  class MarkerSequence {
    Marker marker;
    /**
     * Line from this marker to next's marker; null at a tail or at a node not yet linked onward.
     */
    Polyline polyline;
    MarkerSequence next;
    MarkerSequence prev;
  }
}

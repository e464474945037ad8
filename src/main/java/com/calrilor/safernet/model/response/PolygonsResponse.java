package com.calrilor.safernet.model.response;

import androidx.core.util.Pair;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON {"success":1,"polygons":{"1":[{"first":lat,"second":lng},...]}}: the geo-fence points per
 * polygon id, in the form updatePolygons sends them.
 */
public class PolygonsResponse extends ApiBaseResponse {

    @SerializedName("polygons")
    public Map<String, List<Pair<Double, Double>>> polygons = new HashMap<>();
}

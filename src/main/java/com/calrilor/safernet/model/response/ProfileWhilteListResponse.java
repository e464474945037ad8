/*
 * Gson model of a whitelist reply that holds its items under the data key, with a helper that
 * sorts the items into buckets by predicate.
 */
package com.calrilor.safernet.model.response;

import com.google.gson.annotations.SerializedName;
import com.calrilor.safernet.tools.Utils;

import java.util.LinkedList;
import java.util.List;

public class ProfileWhilteListResponse extends ApiBaseResponse {

    @SerializedName("data")
    public List<WhiteListItem> list = new LinkedList<>();

    /**
     * Returns one list per filter, in the same order as the filters. Each item goes only to the
     * first filter that accepts it and is dropped if none does. With filters A and B, an item both
     * accept lands in A alone; with no filters the array is empty.
     */
    public List<ProfileWhilteListResponse.WhiteListItem>[] split(Utils.IFilter<ProfileWhilteListResponse.WhiteListItem>... filters) {
        List<ProfileWhilteListResponse.WhiteListItem>[] res = new List[filters.length];
        for (int i = 0; i < filters.length; i++)
            res[i] = new LinkedList<>();
        for (ProfileWhilteListResponse.WhiteListItem item : list) {
            for (int k = 0; k < filters.length; k++)
                if (filters[k].accept(item)) {
                    res[k].add(item);
                    break;
                }
        }
        return res;
    }

    public static class WhiteListItem {

        @SerializedName("url")
        public String domain;

        public String id;

        public String action;

        public String createdAt;

        @SerializedName("updated_at")
        public String updatedAt;
    }
}

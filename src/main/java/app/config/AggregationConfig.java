/*
 * Holds an aggregation settings block filled by Gson, each field from the JSON key in its
 * @SerializedName; ViewLimit nests three integer limits under view_limit.
 */
package app.config;

import com.google.gson.annotations.SerializedName;

public class AggregationConfig {
    @SerializedName("enabled")
    public boolean enabled;

    @SerializedName("aggregation_filters")
    public String[] aggregationFilters;

    @SerializedName("aggregation_time_windows")
    public int[] aggregationTimeWindows;

    @SerializedName("view_limit")
    public ViewLimit viewLimit;

    public static class ViewLimit {
        @SerializedName("device")
        public int device;

        @SerializedName("wifi")
        public int wifi;

        @SerializedName("mobile")
        public int mobile;
    }
}

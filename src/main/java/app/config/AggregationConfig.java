package app.config;

public class AggregationConfig {
    @a6.c_2("enabled")
    public boolean enabled;

    @a6.c_2("aggregation_filters")
    public String[] aggregationFilters;

    @a6.c_2("aggregation_time_windows")
    public int[] aggregationTimeWindows;

    @a6.c_2("view_limit")
    public ViewLimit viewLimit;

    public static class ViewLimit {
        @a6.c_2("device")
        public int device;

        @a6.c_2("wifi")
        public int wifi;

        @a6.c_2("mobile")
        public int mobile;
    }
}

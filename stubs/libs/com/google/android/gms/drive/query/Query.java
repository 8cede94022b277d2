// Stand-in for Google Play services' Query (com.google.android.gms.drive.query.Query, with its
// Builder), which no registry serves here.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.List;

/** Which Drive files a query asks for: those that meet all its filters. */
public final class Query {

    private final List<Filter> filters;

    Query(List<Filter> filters) {
        this.filters = filters;
    }

    /** True when metadata meets every filter. */
    public boolean matches(Metadata metadata) {
        for (Filter filter : filters) {
            if (!filter.matches(metadata)) {
                return false;
            }
        }
        return true;
    }

    /** Builds a query. */
    public static final class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(filters);
        }
    }
}

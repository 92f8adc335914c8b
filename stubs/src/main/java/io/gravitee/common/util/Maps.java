// Stand-in for the gateway's maps builder (the gateway's common library): the members the policies call.
package io.gravitee.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {

    private Maps() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        private final Map<String, Object> map = new LinkedHashMap<>();

        public Builder put(String key, Object value) {
            map.put(key, value);
            return this;
        }

        public Map<String, Object> build() {
            return map;
        }
    }
}

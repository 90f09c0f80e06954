// Stand-in for the platform's event setting the compare types a list column offers in the filter.
package kd.bos.form.events;

import java.util.List;

public class ListColumnCompareTypesSetEvent {
    private final String listFieldKey;
    private final List<CompareTypeDto> listColumnCompareTypes;

    public ListColumnCompareTypesSetEvent(String listFieldKey, List<CompareTypeDto> listColumnCompareTypes) {
        this.listFieldKey = listFieldKey;
        this.listColumnCompareTypes = listColumnCompareTypes;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public List<CompareTypeDto> getListColumnCompareTypes() {
        return listColumnCompareTypes;
    }

    /** A compare type: its id and name. */
    public static class CompareTypeDto {
        private final String id;
        private final String name;

        public CompareTypeDto(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return id + " " + name;
        }
    }
}

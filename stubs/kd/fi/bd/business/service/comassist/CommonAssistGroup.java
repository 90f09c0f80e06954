// Stand-in for the base module's common-dimension group: the dimensions by slot; its id lists the dimension type
// ids by slot (0 for an empty slot), "empty" when it has none.
package kd.fi.bd.business.service.comassist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.fi.bd.vo.CommonAssist;

public class CommonAssistGroup {
    public static final String EMPTY_ID = "empty";

    private final List<CommonAssistField> fields;

    public CommonAssistGroup(List<CommonAssist> assists) {
        List<CommonAssistField> sorted = new ArrayList<>();
        assists.stream().sorted((a, b) -> Integer.compare(a.seq, b.seq)).forEach(a -> sorted.add(new CommonAssistField(a)));
        this.fields = Collections.unmodifiableList(sorted);
    }

    public String getId() {
        if (fields.isEmpty()) {
            return EMPTY_ID;
        }
        int slots = fields.get(fields.size() - 1).getProperty().seq;
        long[] ids = new long[slots];
        fields.forEach(f -> ids[f.getProperty().seq - 1] = f.getProperty().id);
        return java.util.Arrays.stream(ids).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }

    public LocaleString getCaption() {
        return new LocaleString(fields.stream().map(f -> f.getProperty().name).collect(Collectors.joining("/")));
    }

    public List<CommonAssistField> getFields() {
        return fields;
    }

    public Map<String, CommonAssistField> getFieldIndex() {
        Map<String, CommonAssistField> index = new LinkedHashMap<>();
        fields.forEach(f -> index.put(f.getKey(), f));
        return index;
    }

    public boolean isEmpty() {
        return fields.isEmpty();
    }

    public boolean isNotEmpty() {
        return !fields.isEmpty();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CommonAssistGroup && getId().equals(((CommonAssistGroup) other).getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    @Override
    public String toString() {
        return getId();
    }
}

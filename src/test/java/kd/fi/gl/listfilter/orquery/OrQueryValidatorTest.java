package kd.fi.gl.listfilter.orquery;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.fi.gl.listfilter.FilterValues;

class OrQueryValidatorTest {

    /** The voucher list's rule: org, book type and booked date may not sit under an OR. */
    private static final OrQueryValidator VALIDATOR = new OrQueryValidator(x ->
        x.getFieldName().startsWith("org") || x.getFieldName().startsWith("booktype")
            || x.getFieldName().startsWith("bookeddate"));

    /** A scheme row: field, logic to the next row (0 AND, 1 OR), brackets. */
    private static FilterValues row(String field, int logic, String left, String right) {
        Map<String, List<Object>> map = new HashMap<>();
        map.put("FieldName", new ArrayList<>(Collections.singletonList(field)));
        map.put("Compare", new ArrayList<>(Collections.singletonList("67")));
        map.put("Value", new ArrayList<>(Collections.singletonList("1")));
        map.put("Logic", new ArrayList<>(Collections.singletonList(logic)));
        map.put("Left", new ArrayList<>(Collections.singletonList(left)));
        map.put("Right", new ArrayList<>(Collections.singletonList(right)));
        return new FilterValues(map);
    }

    @Test
    void specialFieldsUnderAndPassUnderOrFail() {
        assertTrue(VALIDATOR.validate(Arrays.asList(row("org.id", 0, "", ""), row("booktype.id", 0, "", ""),
            row("bookeddate", 0, "", ""), row("vouchertype.id", 0, "", ""))));
        assertFalse(VALIDATOR.validate(Arrays.asList(row("org.id", 1, "", ""), row("vouchertype.id", 0, "", ""))));
        assertTrue(VALIDATOR.validate(Collections.emptyList()));
    }

    @Test
    void bracketsDecideWhatTheOrJoins() {
        // org AND (a OR b): the OR holds no special field
        assertTrue(VALIDATOR.validate(Arrays.asList(row("org.id", 0, "", ""), row("a", 1, "(", ""),
            row("b", 0, "", ")"))));
        // (org AND a) OR b: the OR group reaches org
        assertFalse(VALIDATOR.validate(Arrays.asList(row("org.id", 0, "(", ""), row("a", 1, "", ")"),
            row("b", 0, "", ""))));
        // (a OR b) AND (c AND bookeddate): an AND beside an OR group may hold special fields
        assertTrue(VALIDATOR.validate(Arrays.asList(row("a", 1, "(", ""), row("b", 0, "", ")"),
            row("c", 0, "(", ""), row("bookeddate", 0, "", ")"))));
        // ((a OR b) AND booktype) AND c: the same as (a OR b) AND booktype AND c, booktype is under no OR
        assertTrue(VALIDATOR.validate(Arrays.asList(row("a", 1, "((", ""), row("b", 0, "", ")"),
            row("booktype.id", 0, "", ")"), row("c", 0, "", ""))));
    }
}

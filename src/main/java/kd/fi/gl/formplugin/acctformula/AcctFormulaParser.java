/*
 * Reads the parameter list of one account formula from the shared definitions and uses it to map
 * formula text such as acct("1001",3) back to field values. The constructor fetches all
 * definitions through a business service call, picks the one whose number matches ignoring case,
 * and records its parameter numbers in order. That order is the contract: the edit plugin writes
 * values in it, and explainFormulaValue pairs the parsed values with it by position.
 */
package kd.fi.gl.formplugin.acctformula;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 科目公式表达式解析器，用于解析科目公式配置中的参数取值
 */
public class AcctFormulaParser {

    private String formulaNumber;

    /**
     * Parameter field keys in definition order, filled once by init; getParamNumbers returns this
     * same list.
     */
    private List<String> paramNumbers = new ArrayList<>();

    public AcctFormulaParser(String formulaNumber) {
        this.formulaNumber = formulaNumber;
        this.init();
    }

    private void init() {
        // The definitions arrive as JSON text whose formula_def_list entry is itself a JSON array
        // string; OrderedField keeps object keys in their textual order.
        String foumulaConfig = (String) DispatchServiceHelper.invokeBizService("fi", "gl", "ReClassBalanceService", "getFormulaDef");
        Map<String, String> formulaConfigMap = SerializationUtils.fromJsonString(foumulaConfig, Map.class);
        List<JSONObject> formulaList = JSON.parseObject(formulaConfigMap.get("formula_def_list"), List.class, Feature.OrderedField);
        JSONObject curFormulaConfig = new JSONObject();
        for (JSONObject jsonObj : formulaList) {
            // The first definition whose number equals the formula number, ignoring case, is used.
            if (this.formulaNumber.equalsIgnoreCase((String) jsonObj.get("number"))) {
                curFormulaConfig = jsonObj;
                break;
            }
        }
        JSONArray params = (JSONArray) curFormulaConfig.get("param");
        if (params == null) {
            return;
        }
        for (Object param : params) {
            JSONObject jsonObj = (JSONObject) param;
            String fieldKey = (String) jsonObj.get("number");
            paramNumbers.add(fieldKey);
        }
    }

    /**
     * note. 解析表达式，获取参数取值
     */
    public Map<String, String> explainFormulaValue(String formulaValues) {
        Map<String, String> fieldValueMap = new HashMap<>(10);
        // A null text yields an empty map, so callers set nothing.
        if (Objects.isNull(formulaValues)) {
            return fieldValueMap;
        }
        List<Object> formulaValueList = this.patternFormulaParams(formulaValues);
        // Values are paired by position up to the shorter list: extra values are dropped and
        // parameters without a value get no entry. For example, params [a, b] with values [1001]
        // give {a=1001}.
        int minLength = Math.min(formulaValueList.size(), this.getParamNumbers().size());
        for (int i = 0; i < minLength; i++) {
            String field = this.getParamNumbers().get(i);
            String value = String.valueOf(formulaValueList.get(i));
            fieldValueMap.put(field, value);
        }
        return fieldValueMap;
    }

    /**
     * note. 解析表达式，获取参数取值
     */
    public List<Object> patternFormulaParams(String acctFunction) {
        // The greedy group runs from the first acct( to the last closing parenthesis, and the
        // match is case-sensitive; text without acct( yields an empty list.
        Pattern pattern = Pattern.compile("acct\\((.*)\\)");
        Matcher matcher = pattern.matcher(acctFunction);
        if (!matcher.find()) {
            return new ArrayList<>(0);
        }
        String paramsContent = matcher.group(1);
        List<Object> paramList = new ArrayList<>();
        StringBuilder currentParam = new StringBuilder();
        boolean inQuotes = false; // 标记是否在引号内
        for (char c : paramsContent.toCharArray()) {
            // Quote characters are dropped and only toggle whether commas split, so "1001,1002"
            // stays one parameter, 1001,1002.
            if (c == '"') {
                inQuotes = !inQuotes; // 切换引号状态
            } else if (c == ',' && !inQuotes) {
                paramList.add(currentParam.toString().trim());
                currentParam.setLength(0);
            } else {
                currentParam.append(c);
            }
        }
        // 添加最后一个参数
        if (currentParam.length() > 0) {
            paramList.add(currentParam.toString().trim());
        }

        return paramList;
    }

    public List<String> getParamNumbers() {
        return this.paramNumbers;
    }
}

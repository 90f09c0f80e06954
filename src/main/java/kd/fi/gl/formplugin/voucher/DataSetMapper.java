/*
 * Turns a list of query rows into a DynamicObjectCollection of type dt, copying each column into
 * the property of the same name. getDynamicObjectCollection first finds which columns hold the
 * header, entry and sub-entry keys named by pkFields, and collects the multi-basedata properties
 * among the columns. It then gathers those key values from every row and runs one relation query
 * per multi-basedata property. It builds one object per row from the query results and finally
 * loads basedata references for all objects in one call. The key column indexes are state shared
 * with setPropertyValue, so getDynamicObjectCollection must run before any row is mapped.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;

public class DataSetMapper {
	
	/**
	 * pkFields must hold at least one field, because getDynamicObjectCollection always reads
	 * pkFields.get(0); the second and third entries name the entry and sub-entry key columns.
	 */
	DataSetMapper(MainEntityType mainEntityType,DynamicObjectType dt,RowMeta rowMeta,List<Row> rowList,List<ListField> pkFields){
		this.mainEntityType = mainEntityType;
		this.dt = dt; 
		this.rowMeta = rowMeta;
		this.rowList = rowList;	
		this.pkFields = pkFields;
	}

	private RowMeta rowMeta;	
	private DynamicObjectType dt;	
	private  List<Row> rowList = new ArrayList<Row>();	
	private List<ListField> pkFields = new ArrayList<>();
	private MainEntityType mainEntityType; //单据实体类型

	/**
	 * -1 means the key column was not found; getDynamicObjectCollection sets these and
	 * setPropertyValue reads them.
	 */
	private int pkIndex = -1;
	private int entryPkIndex = -1;
	private int subEntryPkIndex = -1;
	
	DynamicObjectCollection getDynamicObjectCollection(){		
	    int size = pkFields.size();
		int n = rowMeta.getFieldCount();
		List<MulBasedataProp> mulBasedataProps = new ArrayList<>();	
		for(int i = 0; i < n; i ++){
			// Because of the else-if chain, a column that matches the header key is never tested
			// against the entry keys, and a later matching column overwrites an earlier index.
			// With pkFields of size 1, only pkIndex is searched for and the other two stay -1.
			if(rowMeta.getField(i).getName().equals(pkFields.get(0).getFieldName())){
				pkIndex = i;
			}else if(size >=2 && rowMeta.getField(i).getName().equals(pkFields.get(1).getFieldName())){
				entryPkIndex = i;
			}else if(size >=3 && rowMeta.getField(i).getName().equals(pkFields.get(2).getFieldName())){
				subEntryPkIndex = i;
			}
			// Columns with no property of that name give null, which fails the instanceof test and
			// is skipped.
			DynamicProperty property = dt.getProperty(rowMeta.getField(i).getName());			
			if(property instanceof MulBasedataProp){
				mulBasedataProps.add((MulBasedataProp)property);
			}
		}		
		return createDynamicObjectCollection(pkIndex, entryPkIndex,subEntryPkIndex, mulBasedataProps);
	}
	
	/**
	 * Collects one key value per row for each level that has a key column, keeping row order, so
	 * the lists can contain repeated values.
	 */
	private DynamicObjectCollection createDynamicObjectCollection(int pkIndex, int entryPkIndex,int subEntryPkIndex, List<MulBasedataProp> mulBasedataProps) {
		List<Object> pkList = new ArrayList<>();
		List<Object> entryPkList = new ArrayList<>();	
		List<Object> subEntryPkList = new ArrayList<>();	
		Iterator<Row> iterator = rowList.iterator();
		while(iterator.hasNext()) {			
			Row row = iterator.next();			
			if(pkIndex > -1) {		
				pkList.add(row.get(pkIndex));
			}
			if(entryPkIndex > -1) {				
				entryPkList.add(row.get(entryPkIndex));
			}
			if(subEntryPkIndex >-1) {
				subEntryPkList.add(row.get(subEntryPkIndex));
			}
		}
		Map<MulBasedataProp,List<MulBaseData>> mulBasedataDataMap = new HashMap<>();		
		for(MulBasedataProp mulBasedataProp : mulBasedataProps){			
			buildMulBasedataDataMap(pkList, entryPkList, subEntryPkList, mulBasedataDataMap, mulBasedataProp);
		}		
		return createDynamicObjectCollection(mulBasedataDataMap);
	}

	/**
	 * Chooses the relation table column and key list from the level of the field on the main
	 * entity. A SubEntryType parent uses FDETAILID with sub-entry keys, and any other EntryType
	 * parent uses FENTRYID with entry keys. A header field, or a null filterField, queries by FID
	 * with header keys.
	 */
	private void buildMulBasedataDataMap(List<Object> pkList, List<Object> entryPkList, List<Object> subEntryPkList,
			Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap, MulBasedataProp mulBasedataProp) {
		IDataEntityType complexType=mulBasedataProp.getComplexType();
		// Tells the query whether the referenced basedata keys are long values.
		boolean isPkLongType=(complexType.getPrimaryKey() instanceof LongProp);
		FilterField  filterField = createFilterField(mainEntityType, mulBasedataProp.getName());
		MulBaseDataQueryInfo mulBaseDataQueryInfo;
		if(filterField!=null && filterField.getFieldProp().getParent() instanceof EntryType) {
			boolean isSubEntry= filterField.getFieldProp().getParent() instanceof SubEntryType?true:false;
		    mulBaseDataQueryInfo = new MulBaseDataQueryInfo(
						mulBasedataProp.getItemType().getDBRouteKey(),
						mulBasedataProp.getAlias(), isSubEntry?"FDETAILID":"FENTRYID",
						isPkLongType, isSubEntry?subEntryPkList:entryPkList);
		}else {
			mulBaseDataQueryInfo=new MulBaseDataQueryInfo(
					mulBasedataProp.getItemType().getDBRouteKey(),
					mulBasedataProp.getAlias(),"FID",
					isPkLongType, pkList);
		}
		mulBasedataDataMap.put(mulBasedataProp, fetchMulBaseData(mulBaseDataQueryInfo));
	}

	/**
	 * Objects are added between beginInit and endInit. loadReference runs afterwards over the
	 * whole array so referenced basedata is loaded once for all rows rather than per row.
	 */
	private DynamicObjectCollection createDynamicObjectCollection(Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap) {
		int n = rowMeta.getFieldCount();	
		Iterator<Row> iterator = rowList.iterator();
		DynamicObjectCollection ret = createDynamicObjectCollection(dt);
		ret.beginInit();
		while(iterator.hasNext()) {
			Row row = iterator.next();
			DynamicObject obj = createDynamicObject(dt);
			for(int i = 0; i < n; i ++){
				setPropertyValue(row, obj, i, mulBasedataDataMap);
			}    		
			ret.add(obj);
		}
		ret.endInit();
		loadReference(ret.toArray(new DynamicObject[ret.size()]), dt);
		return ret; 
	}
	
	/**
	 * Columns without a matching property in dt are ignored.
	 */
	private void setPropertyValue(Row row,DynamicObject obj, int i, Map<MulBasedataProp, List<MulBaseData>> mulBasedataDataMap) {
		IDataEntityProperty property = dt.getProperty(rowMeta.getField(i).getName());
		if(property != null){
			if(property instanceof MulBasedataProp){					    			
			    List<MulBaseData> mulBaseDatas = mulBasedataDataMap.get(property);
			    MulBasedataProp mulBasedataProp = (MulBasedataProp)property;
			    FilterField  filterField = createFilterField(mainEntityType, mulBasedataProp.getName());
			    // Picks the key column at the same level as the field, so the row's key can be
			    // matched against the relation rows fetched for that level.
			    int thisPkIndex=pkIndex;
			    if(filterField!=null && filterField.getFieldProp().getParent() instanceof SubEntryType) {
			    	thisPkIndex=subEntryPkIndex;
			    }else if(filterField!=null && filterField.getFieldProp().getParent() instanceof EntryType) {
			    	thisPkIndex=entryPkIndex;
				}
			    // Collects the basedata ids linked to this row's key, loads those objects from the
			    // cache and stores them as the field's collection.
			    Object[] pkList=getPkList(row.get(thisPkIndex),mulBaseDatas);
			    Map<Object, DynamicObject> refBaseDynObj=loadFromCache(pkList,(DynamicObjectType)mulBasedataProp.getRefBaseProp().getComplexType());
				mulBasedataProp.setValueFast(obj, getMulBasedataPropValue(mulBasedataProp,refBaseDynObj));
			}else{
				// A plain basedata column carries only the id, so it is written to the id
				// property; loadReference later fills the object itself.
				if(property instanceof BasedataProp){
					property = ((BasedataProp) property).getRefIdProp();
				}
				property.setValueFast(obj, row.get(i));
			}    					
		}
	}

	/**
	 * Builds one collection item per loaded basedata object, setting both the object (fbasedataid)
	 * and its key (fbasedataid_id); item order follows the map's iteration order.
	 */
	private DynamicObjectCollection getMulBasedataPropValue(MulBasedataProp mulBasedataProp,
			Map<Object, DynamicObject> refBaseDynObj) {
		DynamicObjectCollection objs=createDynamicObjectCollection(mulBasedataProp.getDynamicCollectionItemPropertyType());
		for (Map.Entry<Object, DynamicObject> entry : refBaseDynObj.entrySet()) {
			DynamicObject bsdObj=entry.getValue();
			DynamicObject newObj = createDynamicObject(mulBasedataProp.getDynamicCollectionItemPropertyType());
         	newObj.set("fbasedataid", bsdObj);
         	newObj.set("fbasedataid_id", entry.getKey());
         	objs.add(newObj);
		}
		return objs;
	}

	/**
	 * Scans every relation row for each data row. Matching uses pkValue.equals, so the types must
	 * agree: a Long 5 does not equal an Integer 5.
	 */
	private Object[] getPkList(Object pkValue, List<MulBaseData> mulBaseDatas) {
		List<Object> pkList=new ArrayList<>();
		for (MulBaseData mulBaseData : mulBaseDatas) {
			if(pkValue != null && pkValue.equals(mulBaseData.getFid())) {
				pkList.add(mulBaseData.getfBaseDataId());
			}
		}
		return pkList.toArray(new Object[0]);
	}
	
	/**
	 * These protected methods wrap the platform calls so that subclasses can replace object
	 * creation, querying and loading.
	 */
	protected DynamicObject createDynamicObject(DynamicObjectType type){
		return new DynamicObject(type);
	}
	protected DynamicObjectCollection createDynamicObjectCollection(DynamicObjectType type){
		return new DynamicObjectCollection(type, null);
	}	
	protected FilterField createFilterField(MainEntityType mainEntityType, String propName) {
		return FilterField.create(mainEntityType, propName);
	}
	protected List<MulBaseData> fetchMulBaseData(MulBaseDataQueryInfo queryInfo){
		return MulBaseDataQuery.getMulBaseData(queryInfo);
	}
	protected void loadReference(DynamicObject[] objs, DynamicObjectType type){
		BusinessDataReader.loadRefence(objs, type);		
	}
	protected Map<Object,DynamicObject> loadFromCache(Object[] pkList,DynamicObjectType type) {
		return BusinessDataReader.loadFromCache(pkList, type);
	}
}

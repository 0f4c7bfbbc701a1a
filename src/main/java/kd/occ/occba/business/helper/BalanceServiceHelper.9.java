package kd.occ.occba.business.helper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.optimize.OptimizeParamsUtil;
import kd.occ.occba.common.entity.OLog;

public class BalanceServiceHelper {

	private static final OLog logger = OLog.getLog(BalanceServiceHelper.class);

	/**
	 * Config rows with other valTypes add nothing. valType "2" is read as a fixed formula only in
	 * the "flowdataentity" config entry, while "4" is read in any entry when fixedValueKey is
	 * given.
	 */
	private static void setDataItem(DynamicObjectCollection cfgColl, Map<String, Object> dataItem, Map<String, Object> billHead, Map<String, Object> billEntry, Map<String, Object> billSubEntry, String valTypeKey, String colKey, String billColKey, String fixedValueKey) {
		String entryName = cfgColl.getDynamicObjectType().getName();
		for (DynamicObject cfg : cfgColl) {
			String valType = DynamicObjectUtils.getString(cfg, valTypeKey);
			String colName = DynamicObjectUtils.getString(cfg, colKey);
			String billCol = DynamicObjectUtils.getString(cfg, billColKey);
			// 取单据字段的值
			if (StringUtils.equals(valType, "1")) {
				// The same column is tried against head, entry and subentry data, in that order.
				setDataItem(billHead, dataItem, colName, billCol);
				setDataItem(billEntry, dataItem, colName, billCol);
				setDataItem(billSubEntry, dataItem, colName, billCol);
				continue;
			}
			// 处理资金流水固定值
			if ((StringUtils.equals(valType, "4")
					&& StringUtils.isNotEmpty(fixedValueKey))
					|| (StringUtils.equals(valType, "2")
					&& StringUtils.isNotEmpty(fixedValueKey)
					&& StringUtils.equals(entryName, "flowdataentity"))) {
				String fixedValue = DynamicObjectUtils.getString(cfg, fixedValueKey);
				// The stored value is CRFormula JSON; only its expression text is kept, and it is
				// not evaluated here.
				CRFormula formula = (CRFormula) SerializationUtils.fromJsonString(fixedValue,
						CRFormula.class);
				String expression = formula.getExpression();
				dataItem.put(colName, expression);
			}
		}
	}

	/**
	 * A null in a Long column becomes 0L. On any exception the error is only logged, and the map
	 * built so far is returned, possibly without balupdateruleid.
	 */
	private static Map<String, Object> getDataRowMap(RowMeta rowMeta, Row row, long balUpdateRuleId) {
		Map<String, Object> resultMap = new HashMap<>(0);
		String[] fieldKeys = rowMeta.getFieldNames();
		try {
			for (String fieldKey : fieldKeys) {
				Field field = rowMeta.getField(fieldKey);
				if (field == null) {
					continue;
				}
				Object value = row.get(fieldKey);
				if (field.getDataType() == DataType.LongType && value == null) {
					resultMap.put(fieldKey, 0l);
				} else {
					resultMap.put(fieldKey, value);
				}
			}
			// This is put after the columns, so it overrides any column with the same name.
			resultMap.put("balupdateruleid", balUpdateRuleId);
		} catch (Exception ex) {
			logger.error("更新资金池余额 getDataRowMap，错误原因:" + ex.getMessage());
		}
		return resultMap;
	}

	private static List<Map<String, Object>> getDataList(DataSet data, long balUpdateRuleId) {
		List<Map<String, Object>> dataList = new ArrayList<>(0);
		for (Row row : data) {
			dataList.add(getDataRowMap(data.getRowMeta(), row, balUpdateRuleId));
		}
		return dataList;
	}

	/**
	 * 获取字段完整的标识
	 */
	private static String getColFullColKey(MainEntityType entity, String col) {
		if (StringUtils.isBlank(col))
			return "";
		// For example, "price" on entry "billentry" becomes "billentry.price", because
		// getFullColKey prefixes each parent's name until it reaches the main entity. A blank or
		// unknown key gives "".
		String[] proCols = col.split("\\.");
		IDataEntityProperty pro = entity.findProperty(proCols[0]);
		if (pro == null) {
			return "";
		}
		return getFullColKey(pro.getParent(), col);
	}

	private static String getFullColKey(IDataEntityType parent, String colKey) {

		if (parent instanceof MainEntityType)
			return colKey;

		return getFullColKey(parent.getParent(), parent.getName() + "." + colKey);

	}

	/**
	 * Only rows with valType "1" and a bill field are collected. entryKeySet holds one name per
	 * level, so if fields come from several entries or subentries, the last one read wins and only
	 * that collection is walked later.
	 */
	private static void getConfigCol(MainEntityType srcEntityType, DynamicObjectCollection dataColl, Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol, Map<String, String> entryKeySet, String billColKey, String valTypeKey) {
		for (DynamicObject data : dataColl) {
			String billCol = DynamicObjectUtils.getString(data, billColKey);
			String valType = DynamicObjectUtils.getString(data, valTypeKey);
			if (StringUtils.equals(valType, "1")
					&& StringUtils.isNotEmpty(billCol)) {
				String[] proCols = billCol.split("\\.");
				IDataEntityProperty pro = srcEntityType.findProperty(proCols[0]);
				if (pro == null)
					continue;
				IDataEntityType proParent = pro.getParent();
				if (proParent == null) {
					continue;
				}
				String proName = proParent.getName();
				// This is checked before the parent type. When the configured field is the entry
				// collection itself, its own name becomes the entry key, not its parent's name.
				if (pro instanceof EntryProp) {
					entryCol.add(billCol);
					entryKeySet.put("entry", pro.getName());
				} else if (proParent instanceof MainEntityType) {
					headCol.add(billCol);
				} else if (proParent instanceof SubEntryType) {
					subEntryCol.add(billCol);
					entryKeySet.put("subentry", proName);
				} else if (proParent instanceof EntryType) {
					entryCol.add(billCol);
					entryKeySet.put("entry", proName);
				}
			}
		}
	}

	/**
	 * Base data is stored under the short colKey as its primary key, or 0L when empty. Other
	 * values go under fullColKey. A key the object lacks is logged and skipped, leaving no map
	 * entry.
	 */
	private static void getColValue(IDataEntityProperty pro, Map<String, Object> map, DynamicObject data, String colKey, String fullColKey) {
		DataEntityPropertyCollection properties = data.getDynamicObjectType().getProperties();
		if (!properties.containsKey(colKey)) {
			logger.info(String.format("单据%s不存在标识%s", data.getDynamicObjectType().getName(), colKey));
			return;
		}
		if (pro instanceof BasedataProp) {
			//基础资料取主键值
			DynamicObject baseDyn = data.getDynamicObject(colKey);
			if (baseDyn == null)
				map.put(colKey, 0l);
			else
				map.put(colKey, baseDyn.getPkValue());
		} else
			map.put(fullColKey, data.get(colKey));
	}

	private static Map<String, Object> getEntryValue(Set<String> entryCol, DynamicObject data, DataEntityPropertyCollection properties) {
		Map<String, Object> mapData = new HashMap<>(0);
		for (String fullCol : entryCol) {
			// Every segment that is a property of this row is read, so a full key such as
			// "billentry.material" is found through "material".
			String[] cols = StringUtils.split(fullCol, ".");
			for (String col : cols) {
				IDataEntityProperty entryProperty = properties.stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
				if (entryProperty != null) {
					getColValue(entryProperty, mapData, data, col, fullCol);
				}
			}
		}

		return mapData;
	}

	private static void getBalUpdateBillData(MainEntityType srcEntityType, DynamicObject bill, Map<String, Object> mapHead, List<Map<String, Object>> mapEntry, List<Map<String, Object>> mapSubEntry, Set<String> headCol, Set<String> entryCol, Set<String> subEntryCol, String entryKey, String subEntryKey) {
		mapHead.put("id", bill.getPkValue());
		//获取单据头配置信息的数据值
		for (String col : headCol) {
			IDataEntityProperty property = srcEntityType.findProperty(col);
			if (property == null)
				continue;
			getColValue(property, mapHead, bill, col, col);
		}
		//获取分录的配置信息
		if (StringUtils.isNotEmpty(entryKey)) {
			DynamicObjectCollection entryData = DynamicObjectUtils.getDynamicObjectCollection(bill, entryKey);
			if (entryData != null) {
				DataEntityPropertyCollection entryProperties = entryData.getDynamicObjectType().getProperties();
				for (DynamicObject entryItem : entryData) {
					Map<String, Object> dimEntryItem = getEntryValue(entryCol, entryItem, entryProperties);
					// Each entry row carries the bill id in "id" and its own id in "entryid".
					dimEntryItem.put("id", bill.getPkValue());
					dimEntryItem.put("entryid", entryItem.getPkValue());
					mapEntry.add(dimEntryItem);
					//获取子分录的配置信息
					if (StringUtils.isNotEmpty(subEntryKey)) {
						DynamicObjectCollection subEntryData = DynamicObjectUtils.getDynamicObjectCollection(entryItem, subEntryKey);
						if (subEntryData != null) {
							DataEntityPropertyCollection subEntryProperties = subEntryData.getDynamicObjectType().getProperties();
							for (DynamicObject subEntryItem : subEntryData) {
								Map<String, Object> dimSubItem = getEntryValue(subEntryCol, subEntryItem, subEntryProperties);
								dimSubItem.put("id", entryItem.getPkValue());
								dimSubItem.put("entryid", entryItem.getPkValue());
								dimSubItem.put("detailid", subEntryItem.getPkValue());
								mapSubEntry.add(dimSubItem);
							}
						}
					}
				}
			}
		}
	}

	private static void getBalUpdateBillData(List<Map<String, Object>> resultList, DynamicObject bill, DynamicObjectCollection dataColl, String entityKey, String valTypeKey, String balColKey, String billColKey, String fixedValueKey) {
		Set<String> headCol = new HashSet<>(0);
		Set<String> entryCol = new HashSet<>(0);
		Set<String> subEntryCol = new HashSet<>(0);
		Map<String, Object> mapHead = new HashMap<>(0);
		Map<String, String> entryKeySet = new HashMap<>(0);
		List<Map<String, Object>> mapEntry = new ArrayList<>(0);
		List<Map<String, Object>> mapSubEntry = new ArrayList<>(0);
		MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(entityKey);
		// With no config rows, resultList is left unchanged.
		if (dataColl != null && dataColl.size() > 0) {
			//获取配置信息所在分录
			getConfigCol(srcEntityType, dataColl, headCol, entryCol, subEntryCol, entryKeySet, billColKey, valTypeKey);
			String entryKey = null;
			if (entryKeySet.containsKey("entry")) {
				entryKey = entryKeySet.get("entry");
			}
			String subEntryKey = null;
			if (entryKeySet.containsKey("subentry")) {
				subEntryKey = entryKeySet.get("subentry");
			}
			// 查到取值要用到的数据
			getBalUpdateBillData(srcEntityType, bill, mapHead, mapEntry, mapSubEntry, headCol, entryCol, subEntryCol, entryKey, subEntryKey);
			getBillData(resultList, dataColl, mapHead, mapEntry, mapSubEntry, valTypeKey, balColKey, billColKey, fixedValueKey);
		}
	}

	/**
	 * 获取编码规则生成的编码
	 */
	private static String getRebateAccountCode(String entityKey) {
		// The number is generated against a new, empty object of entityKey. A missing code rule
		// raises an error rather than returning an empty number.
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityKey);
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
		if (codeRule != null) {
			return CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);
		} else {
			throw new KDBizException(ResManager.loadKDString("请启用编码规则", "BalanceServiceHelper_15", "occ-occba-business"));
		}
	}

	/**
	 * 强制转化对象为String
	 */
	private static String convertObjectToString(Object obj) {
		try {
			// String.valueOf returns "null" for null, so null input does not reach the ""
			// fallback.
			return String.valueOf(obj);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 字符串转long类型
	 */
	private static long stringToLong(Object obj) {
		try {
			// Null, blank, non-numeric or out-of-range input all give 0; for example, "12a" gives
			// 0.
			return Long.parseLong(String.valueOf(obj));
		} catch (Exception e) {
			return 0l;
		}
	}

	/**
	 * 获取单据实体操作名称
	 */
	private static String getOperationItem(String entityKey, String opValue) {
		String opName = null;
		if (StringUtils.isEmpty(entityKey)) {
			return null;
		}
		// If several entity operations share the key, the last one's name is returned. The result
		// is null when none match.
		List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(entityKey);
		for (Map<String, Object> op : ops) {
			if (op.containsKey("type")) {
				//获取操作类型
				String opType = (String) op.get("type");
				// 只处理单据实体操作
				if (OperationTypeCache.isEntityOperation(opType)) {
					String opItemKey = (String) op.get("key");
					if (op.containsKey("name") && opItemKey.equals(opValue)) {

						Map<String, String> map = (Map<String, String>) op.get("name");
						if (map != null) {
							// The name is taken in the current locale.
							opName = LocaleString.fromMap(map).getLocaleValue();
						}
					}
				}
			}
		}
		return opName;
	}

	/**
	 * 将字符串转化为QFilter
	 */
	private static QFilter filterStringToQFilter(String entityKey, String filterString) {
		//条件为空直接返回1=1
		if (StringUtils.isEmpty(filterString)) {
			// An empty condition matches every row.
			return QFilter.of("1=1");
		}
		CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(filterString,
				CRCondition.class);
		FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityKey),
				condition.getFilterCondition());
		UserService userService = new UserService();
		fb.setUserService(userService);
		fb.buildFilter(false);
		return fb.getQFilter();
	}

	/**
	 * 基础资料字段转换为master值
	 */
	private static String convertColKeyByMasterId(MainEntityType srcEntity, String colFullColKey) {
		if (StringUtils.isEmpty(colFullColKey)) {
			return "";
		}
		// Only the "B" balance base data mode rewrites the key; any other mode returns it
		// unchanged. For example, a head base data field "customer" becomes "customer.masterid"
		// when the customer entity has a masterid property.
		String baseDataType = OptimizeParamsUtil.getBalanceBaseDataType();
		if (!"B".equals(baseDataType))
			return colFullColKey;
		String[] proCols = colFullColKey.split("\\.");
		// 根据分录字段标识定位其父节点，后面根据不同的父节点确定是否需要加masterid
		IDataEntityProperty property = srcEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), proCols[0])).findFirst().orElse(null);
		if (property == null)
		{
			return colFullColKey;
		}
		IDataEntityType proParent = property.getParent();
		boolean isBaseDataProp = false;
		String baseDataEntityKey = "";
		// Once a base data field is reached, later segments are looked up on that base entity, so
		// "customer.group" ends on the entity of group. A segment missing there stops the walk
		// with no suffix, and a segment that is not base data clears the flag.
		for (String col : proCols)
		{
			if (proParent != null)
			{
				if (isBaseDataProp)
				{
					MainEntityType baseMainEntityType = EntityMetadataCache.getDataEntityType(baseDataEntityKey);
					if (baseMainEntityType != null)
					{
						IDataEntityProperty baseDataPro = baseMainEntityType.findProperty(col);
						if (baseDataPro == null)
						{
							isBaseDataProp = false;
							break;
						}
						else if (baseDataPro instanceof BasedataProp)
						{
							baseDataEntityKey = ((BasedataProp) baseDataPro).getBaseEntityId();
						}
						else
						{
							isBaseDataProp = false;
						}
					}
				}
				else
				{
					IDataEntityProperty entityProperty = srcEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), col))
							.findFirst().orElse(null);
					if (entityProperty != null && proParent instanceof MainEntityType)
					{
						if (entityProperty instanceof BasedataProp)
						{
							isBaseDataProp = true;
							baseDataEntityKey = ((BasedataProp) entityProperty).getBaseEntityId();
						}
					}
					else if (property instanceof EntryProp)
					{
						EntryProp subEntry = (EntryProp) srcEntity.findProperty(property.getName());
						IDataEntityProperty entryProperty = subEntry.getDynamicCollectionItemPropertyType().getProperties().stream()
								.filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
						if (entryProperty instanceof BasedataProp)
						{
							isBaseDataProp = true;
							baseDataEntityKey = ((BasedataProp) entryProperty).getBaseEntityId();
						}
					}
				}
			}
		}
		if (isBaseDataProp && StringUtils.isNotEmpty(baseDataEntityKey))
		{
			MainEntityType baseMainEntityType = EntityMetadataCache.getDataEntityType(baseDataEntityKey);
			if (baseMainEntityType != null && baseMainEntityType.findProperty("masterid") != null)
			{
				colFullColKey = String.join(".", colFullColKey, "masterid");
			}
		}
		return colFullColKey;
	}

	/**
	 * 转换表达式，非数值类型字段的表达式加单引号
	 */
	private static String convertExpression(MainEntityType balEntity, String balColKey, String expression) {
		// An empty key or an unknown first segment returns null, not the expression.
		if (StringUtils.isEmpty(balColKey))
			return null;
		String[] proCols = balColKey.split("\\.");
		IDataEntityProperty property = balEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), proCols[0])).findFirst().orElse(null);
		if (property == null)
			return null;
		// Expressions are quoted by default. Long and Decimal fields, and base data stored as a
		// long id, stay bare. For example, abc becomes 'abc', while 100 for an amount field stays
		// 100.
		boolean isConvert = true;
		IDataEntityType proParent = property.getParent();
		for (String col : proCols) {
			if (proParent != null) {
				IDataEntityProperty entityProperty = balEntity.getProperties().stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
				if (entityProperty != null && proParent instanceof MainEntityType) {
					if (entityProperty instanceof LongProp || entityProperty instanceof DecimalProp) {
						isConvert = false;
						break;
					} else if (entityProperty instanceof BasedataProp) {
						BasedataProp basedataProp = (BasedataProp) entityProperty;
						if (basedataProp.getDbType() == kd.bos.logorm.codec.DataType.LONG.getJdbcType()) {
							isConvert = false;
							break;
						}
					}
				} else if (property instanceof EntryProp) {
					EntryProp subEntry = (EntryProp) balEntity.findProperty(property.getName());
					IDataEntityProperty entryProperty = subEntry.getDynamicCollectionItemPropertyType().getProperties().stream().filter(x -> StringUtils.equals(x.getName(), col)).findFirst().orElse(null);
					if (entryProperty != null) {
						if (entryProperty instanceof LongProp || entryProperty instanceof DecimalProp) {
							isConvert = false;
							break;
						} else if (entryProperty instanceof BasedataProp) {
							BasedataProp basedataProp = (BasedataProp) entryProperty;
							if (basedataProp.getDbType() == kd.bos.logorm.codec.DataType.LONG.getJdbcType()) {
								isConvert = false;
								break;
							}
						}
					}
				}
			}
		}
		if (isConvert) {
			expression = String.format("'%s'", expression);
		}
		return expression;
	}

	private static String getSHA256Base64Str(String value) {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			// UTF-8 keeps the digest the same whatever the platform encoding. The 32-byte SHA-256
			// result always becomes a 44-character Base64 string.
			digest.update(value.getBytes(StandardCharsets.UTF_8));
			byte[] computation = digest.digest();
			return Base64.getEncoder().encodeToString(computation);
		} catch (NoSuchAlgorithmException e1) {
			// SHA-256 is an algorithm every Java platform must provide, so this path is not
			// expected.
			throw new KDBizException(String.format("BalanceService:[%s] args:[%s]", e1.getMessage(), value));
		}
	}

	private static String getAmountFieldKey(String field, DynamicObject balDimConfig, String fixedKey) {
		// An empty configured field falls back to fixedKey.
		String fieldKey = DynamicObjectUtils.getString(balDimConfig, field);
		if (StringUtils.isEmpty(fieldKey)) {
			fieldKey = fixedKey;
		}
		return fieldKey;
	}
}

package com.fr.web.core.process.reportprocess;

import com.fr.base.FRContext;
import com.fr.base.platform.PlatformProvider;
import com.fr.file.DatasourceManager;
import com.fr.general.ComparatorUtils;
import com.fr.general.Inter;
import com.fr.general.data.DataModel;
import com.fr.json.JSONArray;
import com.fr.json.JSONException;
import com.fr.json.JSONObject;
import com.fr.report.utils.ReportDelimiter;
import com.fr.script.Calculator;
import com.fr.stable.ArrayUtils;
import com.fr.stable.StringUtils;
import com.fr.web.core.process.ProcessUtils;

import java.util.ArrayList;

/**
 * Class ProcessOperator is class which include the operators for a process node.
 */

public class ProcessOperator {
    public static final int TYPE_USER = 1;
    public static final int TYPE_ROLE = 2;
    public static final int TYPE_DATASOURCE = 3;
    public static final int ROLE_COMPANY = 1;
    public static final int ROLE_CUSTOM = 2;
    private static final int TYPE_INDEX = 0;
    private static final int DATASOURCE_INDEX = 1;
    private static final int TABLE_INDEX = 2;
    private static final int MIN_LENGTH = 2;
    private static final int MIN_SOURCE_LENGTH = 4;
    private static final int MAX_SOURCE_LENGTH = 5;
    private static final String OPERATORS_SEPARATOR = ":";
    private int type = 0;
    private int dataSource = 1;
    private String[] ids = new String[0];
    private ArrayList<String> parentIDs = new ArrayList<String>();
    private JSONObject operateJSON = new JSONObject();

    public ProcessOperator() {
    }

    public ProcessOperator(String text) {
        if (text == null) {
            return;
        }
        // Each ':'-separated segment is one node, for example "1##3##tbl##2:1##3##tbl##1##2".
        // Empty segments and segments with two or fewer "##" fields are skipped, so "1##2" alone
        // leaves the operator empty.
        String[] content = text.split(OPERATORS_SEPARATOR);
        for (int cursor = 0; cursor < content.length; cursor++) {
            String str = content[cursor];
            if (StringUtils.isNotEmpty(str)) {
                String[] creatorStr = str.split("##");
                int len = creatorStr.length;
                if (len > MIN_LENGTH) {
                    dealNodeString(creatorStr, len, cursor);
                }
            }
        }
    }

    public ProcessOperator(String text, String rootID) {
        if (text == null) {
            return;
        }
        // Same parsing as the single-argument constructor, except that data source rows are
        // accepted only when their id column equals rootID.
        String[] content = text.split(OPERATORS_SEPARATOR);
        for (int cursor = 0; cursor < content.length; cursor++) {
            String str = content[cursor];
            if (StringUtils.isNotEmpty(str)) {
                String[] creatorStr = str.split("##");
                int len = creatorStr.length;
                if (len > MIN_LENGTH) {
                    dealNodeString(creatorStr, len, cursor, rootID);
                }
            }
        }
    }

    /**
     * Parses the description of one process node.
     *
     * @param creatorStr the node fields: type, data source, then ids or table and column fields
     * @param length creatorStr length
     * @param cursor the node index
     */
    private void dealNodeString(String[] creatorStr, int length, int cursor) {
        // A non-numeric type or data source field throws NumberFormatException out of the
        // constructor, because nothing here catches it.
        type = Integer.parseInt(creatorStr[TYPE_INDEX]);
        dataSource = Integer.parseInt(creatorStr[DATASOURCE_INDEX]);
        JSONArray array = null;
        boolean isUser = false;
        if (type == TYPE_USER) {
            isUser = true;
            array = ProcessUtils.getPlatformProvider().getAllUsers(false);
        } else {
            isUser = false;
            array = ProcessUtils.getPlatformProvider().getAllRoles();
        }
        if (dataSource == TYPE_DATASOURCE) {
            dealIDS4Node(array, creatorStr, length, cursor, isUser);
        } else {
            // Fixed ids: every field after type and data source is an id, so "1##2##a##b" gives
            // ids {a, b}. They are also added to parentIDs so that a later data source node can
            // use them as parents.
            ids = new String[length - MIN_LENGTH];
            for (int tmpCursor = 0; tmpCursor < length - MIN_LENGTH; tmpCursor++) {
                ids[tmpCursor] = creatorStr[tmpCursor + MIN_LENGTH];
                parentIDs.add(ids[tmpCursor]);
            }
        }
    }

    private void dealNodeString(String[] creatorStr, int length, int cursor, String rootID) {
        type = Integer.parseInt(creatorStr[TYPE_INDEX]);
        dataSource = Integer.parseInt(creatorStr[DATASOURCE_INDEX]);
        JSONArray array = null;
        boolean isUser = false;
        if (type == TYPE_USER) {
            isUser = true;
            array = ProcessUtils.getPlatformProvider().getAllUsers(false);
        } else {
            isUser = false;
            array = ProcessUtils.getPlatformProvider().getAllRoles();
        }
        if (dataSource == TYPE_DATASOURCE) {
            dealIDS4Node(array, creatorStr, length, cursor, isUser, rootID);
        } else {
            ids = new String[length - MIN_LENGTH];
            for (int tmpCursor = 0; tmpCursor < length - MIN_LENGTH; tmpCursor++) {
                ids[tmpCursor] = creatorStr[tmpCursor + MIN_LENGTH];
                parentIDs.add(ids[tmpCursor]);
            }
        }
    }

    /**
     * Deal datasource ids for each node.
     *
     * @param array
     *            All users or roles
     * @param creatorStr
     *            the node fields: type, data source, table and column fields
     * @param length
     *            creatorStr length
     * @param cursor
     *            the node index
     * @param isUser
     *            true if is user
     */
    private void dealIDS4Node(JSONArray array, String[] creatorStr, int length, int cursor, boolean isUser) {
        try {
            // Data source layout: a length of 4 is type##source##table##idColumn, and a length of
            // 5 is type##source##table##parentColumn##idColumn. Any other length leaves ids
            // unchanged.
            String tableName = creatorStr[TABLE_INDEX];
            if (StringUtils.isEmpty(tableName)) {
                return;
            }
            DataModel model = DatasourceManager.getProviderInstance().getTableData(tableName).createDataModel(Calculator.createCalculator(), tableName);
            int rowCount = model.getRowCount();
            if (length == MIN_SOURCE_LENGTH) {
                // With only one column there is no parent to match, so the node is always treated
                // as a first node, whatever its cursor.
                dealIDS4FirstNode(rowCount, model, creatorStr[length - 1], array, isUser);
            } else if (length == MAX_SOURCE_LENGTH) {
                String parentIdLabel = creatorStr[length - 2];
                String idLabel = creatorStr[length - 1];
                // Only the first segment may seed parentIDs from the id column alone. Later
                // segments must link each row to a parent collected earlier.
                if (cursor == 0) {
                    dealIDS4FirstNode(rowCount, model, idLabel, array, isUser);
                } else {
                    dealIDS4OtherNode(rowCount, model, parentIdLabel, idLabel, array, isUser);
                }
            }
        } catch (Exception e) {
            // Any failure, such as an unknown table, a bad column index or a non-string cell, is
            // only logged, and ids keeps its previous value.
            FRContext.getLogger().error(e.getMessage());
        }
    }

    private void dealIDS4Node(JSONArray array, String[] creatorStr, int length, int cursor, boolean isUser, String rootID) {
        try {
            String tableName = creatorStr[TABLE_INDEX];
            if (StringUtils.isEmpty(tableName)) {
                return;
            }
            DataModel model = DatasourceManager.getProviderInstance().getTableData(tableName).createDataModel(Calculator.createCalculator(), tableName);
            int rowCount = model.getRowCount();
            if (length == MIN_SOURCE_LENGTH) {
                dealIDS4FirstNode(rowCount, model, creatorStr[length - 1], array, isUser, rootID);
            } else if (length == MAX_SOURCE_LENGTH) {
                // In this variant parentIdLabel is read but never passed on. The rootID-aware
                // helpers take the parent from idLabel and the child from the column right after
                // it.
                String parentIdLabel = creatorStr[length - 2];
                String idLabel = creatorStr[length - 1];
                if (cursor == 0) {
                    dealIDS4FirstNode(rowCount, model, idLabel, array, isUser, rootID);
                } else {
                    dealIDS4OtherNode(rowCount, model, parentIdLabel, idLabel, array, isUser, rootID);
                }
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * If id label is an index, get not empty id.
     *
     * @param model
     *            The data model
     * @param i
     *            The row in model
     * @param idLabel
     *            Id label or an index
     * @return The id for this row
     */
    private String getNotEmptyId(DataModel model, int i, String idLabel) {
        // idLabel must be a numeric column index. A non-numeric value throws here and is caught by
        // the caller's handler.
        int idIndex = Integer.parseInt(idLabel);
        String id = "";
        try {
            // Scans right from idIndex until a non-empty string cell is found. For example, if
            // columns 2 and 3 are blank and column 4 holds "u7", the result is "u7". Running past
            // the last column, or hitting a non-string cell, ends in the catch and returns "".
            while (StringUtils.isEmpty(id = (String) model.getValueAt(i, idIndex))) {
                idIndex++;
            }
        } catch (Exception e) {
            id = "";
        }
        return id;
    }

    /**
     * Deal first node's information.
     *
     * @param rowCount
     *            the row count of the model
     * @param model
     *            the data model
     * @param idLabel
     *            the column index of the id
     * @param array
     *            all users or roles
     * @param isUser
     *            true if is user
     */
    private void dealIDS4FirstNode(int rowCount, DataModel model, String idLabel, JSONArray array, boolean isUser) {
        try {
            for (int i = 0; i < rowCount; i++) {
                String id = getNotEmptyId(model, i, idLabel);
                // Each row adds at most one operator, the first match that is not yet collected.
                // Duplicates across rows are skipped because of the contains check.
                int length = array.length();
                for (int cur = 0; cur < length; cur++) {
                    JSONObject obj = array.getJSONObject(cur);
                    boolean isValue = isNeedInProcess(obj, isUser, id);
                    String value = obj.getString("value");
                    if (isValue && !parentIDs.contains(value)) {
                        parentIDs.add(value);
                        break;
                    }
                }
                // ids is rebuilt after every row, so it always mirrors parentIDs, which also
                // includes any ids gathered by earlier fixed nodes.
                ids = parentIDs.toArray(new String[parentIDs.size()]);
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    private void dealIDS4FirstNode(int rowCount, DataModel model, String idLabel, JSONArray array, boolean isUser, String rootID) {
        try {
            for (int i = 0; i < rowCount; i++) {
                // The configured column holds the operator, and the next column holds the root it
                // belongs to. Only rows whose root column equals rootID contribute.
                String parentID = (String) model.getValueAt(i, Integer.parseInt(idLabel));
                String id = (String) model.getValueAt(i, Integer.parseInt(idLabel) + 1);
                int length = array.length();
                for (int cur = 0; cur < length; cur++) {
                    JSONObject obj = array.getJSONObject(cur);
                    boolean isValue = isNeedInProcess(obj, isUser, parentID);
                    String value = obj.getString("value");
                    if (isValue && !parentIDs.contains(value) && ComparatorUtils.equals(id, rootID)) {
                        parentIDs.add(value);
                        break;
                    }
                }
                ids = parentIDs.toArray(new String[parentIDs.size()]);
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    /**
     * Deal other nodes' information. <br>
     * Collects the operators of the rows whose parent is one of the parent ids,
     * and records for each of them the parent operator it belongs to, marked as not complete.
     * The collected operators become the parent ids of the next node.
     *
     * @param rowCount rowCount
     * @param model model
     * @param parentIdLabel parentIdLabel
     * @param idLabel idLabel
     * @param array array
     * @param isUser isUser
     */
    private void dealIDS4OtherNode(int rowCount, DataModel model, String parentIdLabel, String idLabel, JSONArray array, boolean isUser) {
        // This local list shadows the ids field until the end, when it becomes both the field and
        // the new parentIDs.
        ArrayList<String> ids = new ArrayList<>();
        try {
            for (int i = 0; i < rowCount; i++) {
                String parentID = (String) model.getValueAt(i, Integer.parseInt(parentIdLabel));
                int length = array.length();
                for (int cur = 0; cur < length; cur++) {
                    JSONObject obj = array.getJSONObject(cur);
                    boolean isValue = isNeedInProcess(obj, isUser, parentID);
                    String value = obj.getString("value");
                    // A row counts only if its parent column resolves to an operator collected by
                    // the previous node. Its child column is then resolved to the first matching
                    // user or role.
                    if (isValue && parentIDs.contains(value)) {
                        String id = (String) model.getValueAt(i, Integer.parseInt(idLabel));
                        for (int k = 0; k < length; k++) {
                            JSONObject child = array.getJSONObject(k);
                            if (isNeedInProcess(child, isUser, id)) {
                                JSONObject currValue = new JSONObject();
                                String currKey = child.getString("value");
                                if (!ids.contains(currKey)) {
                                    ids.add(currKey);
                                }
                                // One child may have several parents. Each parent is added under
                                // the child's entry in operateJSON with NOT_COMPLETE, and earlier
                                // entries are kept.
                                if (operateJSON.has(currKey) && operateJSON.get(currKey) != null) {
                                    currValue = operateJSON.getJSONObject(currKey);
                                }
                                currValue.put(value, ProcessTaskImpl.NOT_COMPLETE);
                                operateJSON.put(currKey, currValue);
                                break;
                            }
                        }
                    }
                }
            }
            // If an exception occurs before this point, ids and parentIDs stay as the previous
            // node left them, while operateJSON may already hold partial entries.
            this.ids = ids.toArray(new String[ids.size()]);
            // parentIDs is cleared first and then replaced, so the next node sees only this node's
            // operators as parents.
            parentIDs.clear();
            parentIDs = ids;
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    private void dealIDS4OtherNode(int rowCount, DataModel model, String parentIdLabel, String idLabel, JSONArray array, boolean isUser, String rootID) {
        try {
            for (int i = 0; i < rowCount; i++) {
                String parentID = (String) model.getValueAt(i, Integer.parseInt(idLabel));
                String id = (String) model.getValueAt(i, Integer.parseInt(idLabel) + 1);
                int length = array.length();
                for (int cur = 0; cur < length; cur++) {
                    JSONObject obj = array.getJSONObject(cur);
                    boolean isValue = isNeedInProcess(obj, isUser, parentID);
                    String value = obj.getString("value");
                    if (isValue && !parentIDs.contains(value) && ComparatorUtils.equals(id, rootID)) {
                        parentIDs.add(value);
                        break;
                    }
                }
                ids = parentIDs.toArray(new String[parentIDs.size()]);
            }
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
    }

    private boolean isNeedInProcess(JSONObject obj, boolean isUser, String id) throws JSONException {
        // A cell may name an operator by its value or by a display field: username or realname for
        // users, departmentname or postname for roles. The first exact match wins. getString
        // throws JSONException if a field is absent.
        boolean isValue = isUser ?
                ComparatorUtils.equals(obj.getString("value"), id) ||
                ComparatorUtils.equals(obj.getString("username"), id) ||
                ComparatorUtils.equals(obj.getString("realname"), id) :
                ComparatorUtils.equals(obj.getString("value"), id) ||
                ComparatorUtils.equals(obj.getString("departmentname"), id) ||
                ComparatorUtils.equals(obj.getString("postname"), id);
        return isValue;
    }

    /**
     * Constructor.
     *
     * @param text
     *            The text with the format : TYPE##id1##id2##...##idn
     * @param cursor
     *            The index of the single id to take, or out of range to take all ids
     */
    public ProcessOperator(String text, int cursor) {
        if (text == null) {
            return;
        }
        // This format has no data source field: "2##r1##r2" gives type 2, and with cursor 1 it
        // gives ids {r2}. A cursor outside 0 to count-1, such as -1, keeps all ids. Text with no
        // "##" leaves the operator empty.
        String[] temStr = text.split("##");
        if (temStr.length > 1) {
            // Type
            type = Integer.parseInt(temStr[0]);
            // IDS
            if (cursor >= 0 && cursor < temStr.length - 1) {
                ids = new String[ ]{temStr[cursor + 1]};
            } else {
                ids = new String[temStr.length - 1];
                for (int i = 0; i < temStr.length - 1; i++) {
                    ids[i] = temStr[i + 1];
                }
            }
        }
    }

    /**
     * @return Whether the operator is a user.
     */
    public boolean isUser() {
        return type == TYPE_USER;
    }

    /**
     * @return Whether the operator is a role.
     */
    public boolean isRole() {
        // Any type other than TYPE_USER counts as a role, including the default type 0.
        return !isUser();
    }

    /**
     * @return Whether the operator is using data source.
     */
    public boolean isUseDataSource() {
        return dataSource == TYPE_DATASOURCE;
    }

    public void setOperateJSON(JSONObject operateJSON) {
        this.operateJSON = operateJSON;
    }

    public JSONObject getOperateJSON() {
        return operateJSON;
    }

    /**
     * @return The ids.
     */
    public String[] getIds() {
        return ids;
    }

    /**
     * Returns the number of operator.
     *
     * @return The number of operator.
     */
    public int getOperatorCount() {
        return ArrayUtils.getLength(ids);
    }

    /**
     * @param id
     *            The user / role id to judge whether it's contained in ids.
     * @return Whether the id is contained in ids.
     */
    public boolean contains(long id) {
        return contains(id + "");
    }

    /**
     * @param id
     *            The user / role id to judge whether it's contained in ids.
     * @return Whether the id is contained in ids.
     */
    public boolean contains(String id) {
        if (id == null) {
            return false;
        }
        // user
        if (type == TYPE_USER) {
            return checkIdContain(id);
        }
        // A role id matches only if it carries the role delimiter, so a plain user id never
        // matches a role operator.
        return type == TYPE_ROLE && ReportDelimiter.containsRoleDelimiter(id) && checkIdContain(id);
    }

    private boolean checkIdContain(String id) {
        for (String operatorId : ids) {
            if (ComparatorUtils.equals(id, operatorId)) {
                return true;
            }
            // the operator may be given by user name, so also compare its user id
            if (ComparatorUtils.equals(id, ProcessUtils.getPlatformProvider().getUserIdByName(operatorId) + "")) {
                return true;
            }
        }
        return false;
    }

    /**
     * user can be a custom role member.
     * userId can be a company role member.
     * Returns true if the process is under-taken by the userId.
     *
     * @param userId
     *            The check user.
     * @return Whether the process is under-taken by the userId.
     */
    public boolean isUnderTakeBy(long userId) {
        // Matching checks the direct id first, then every company role of the user, then every
        // custom role.
        if (contains(userId)) {
            return true;
        }
        // Roles can take this phase.
        PlatformProvider provider = ProcessUtils.getPlatformProvider();
        if (checkRolesUnderTake(provider.getCompanyRolesByUserId(userId), true)) {
            return true;
        }
        if (checkRolesUnderTake(provider.getCustomRolesByUserId(userId), false)) {
            return true;
        }
        return false;
    }

    /**
     * Whether a user has the authority to take this phase by his role ids. <br>
     * if one role's id equal to one of ids in this class, return true.<br>
     *
     * @param roleIds
     *            The role ids of a user.
     * @param isCompany
     *            Whether the role ids is a company role.
     * @return A user has the authority to take this phase by his role ids.
     */
    public boolean checkRolesUnderTake(long[] roleIds, boolean isCompany) {
        // Each role is rebuilt into the delimited form stored in ids, with type 1 for company
        // roles and 2 for custom roles, so that contains() can compare it as text.
        String roleType = (isCompany ? ROLE_COMPANY : ROLE_CUSTOM) + "";
        for (int i = 0; i < roleIds.length; i++) {
            if (contains(ReportDelimiter.getUserAndRoleString(roleType, roleIds[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the type of an operator
     *
     * @param id
     *            user id or role id
     * @return The type of the operator
     *
     */
    public static int getOperatorType(String id) {
        if (id != null) {
            if (ReportDelimiter.containsRoleDelimiter(id)) {
                return TYPE_ROLE;
            }
            return TYPE_USER;
        }
        return -1;
    }

    @Override
    public String toString() {
        // The output is type##dataSource##ids. It includes the data source field, so it does not
        // round-trip through the (String, int) constructor, which expects TYPE##ids.
        String str = type + "##" + dataSource;
        for (int i = 0; i < ids.length; i++) {
            str += "##" + ids[i];
        }
        return str;
    }

    public String toNameString() {
        String str = "";
        // Type
        if (type == TYPE_USER) {
            // Names are joined with commas and no trailing comma. With no ids, only the localized
            // label and a colon remain.
            str += Inter.getLocText("FR-Engine_User") + ":";
            for (int i = 0; i < ids.length; i++) {
                str += ProcessUtils.getUserName(ProcessUtils.getUserIdFromStr(ids[i]));
                if (i < ids.length - 1) {
                    str += ",";
                }
            }
        } else {
            str += Inter.getLocText("FR-Engine_Role") + ":";
            for (int i = 0; i < ids.length; i++) {
                str += getRoleName(ids[i]);
                if (i < ids.length - 1) {
                    str += ",";
                }
            }
        }

        return str;
    }

    public JSONArray toJSONArray(JSONObject referees, boolean isUserId, JSONArray array, String username) {
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            JSONObject operatorJSON = getOperatorJSON(id);
            if (isUserId) {
                // For user ids, an empty referees object keeps every operator. A non-empty one
                // keeps only the ids it has as keys.
                if (referees.length() > 0) {
                    if (referees.has(ids[i])) {
                        array.put(operatorJSON);
                    }
                } else {
                    array.put(operatorJSON);
                }
            } else {
                long[] userIds = getAllUserId(id);
                String[] userNames = new String[userIds.length];
                for (int j = 0; j < userNames.length; j++) {
                    userNames[j] = ProcessUtils.getUserNameById(userIds[j]);
                }
                // For roles, only the first id whose members include username is added, and the
                // method returns at once.
                if (ArrayUtils.contains(userNames, username)) {
                    array.put(operatorJSON);
                    return array;
                }
            }
        }
        return array;
    }

    /**
     * @return All user ids of the ids.
     */
    public long[] getAllUserId() {
        if (type == TYPE_USER) {
            long[] allUserIds = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                allUserIds[i] = ProcessUtils.getUserIdFromStr(ids[i]);
            }
            return allUserIds;
        }
        // role type:
        long[] allUserIds = new long[0];
        for (int i = 0; i < ids.length; i++) {
            // Role members are merged across all roles and made unique, so a user in two roles
            // appears once.
            allUserIds = ArrayUtils.addAll(allUserIds, getRoleUserId(ids[i]));
        }
        return ProcessUtils.unique(allUserIds);
    }

    public static long[] getAllUserId(String id) {
        if (id == null) {
            return new long[0];
        }
        if (ReportDelimiter.containsRoleDelimiter(id)) {
            return getRoleUserId(id);
        }
        return new long[ ]{ProcessUtils.getUserIdFromStr(id)};
    }

    /**
     * @param id
     *            The role string.
     * @return the user ids of a role string.
     */
    public static long[] getRoleUserId(String id) {
        // Plain user ids and null both give an empty array. A role type other than company or
        // custom also gives an empty array.
        if (id == null || !ReportDelimiter.containsRoleDelimiter(id)) {
            return new long[0];
        }
        long[] allUserIds = new long[0];
        String roleId = ReportDelimiter.getRoleId(id);
        if (isCompanyRole(id)) {
            // Company role who contains the role id
            allUserIds = ArrayUtils.addAll(allUserIds, ProcessUtils.getPlatformProvider().getUsersByCompanyRoleId(ProcessUtils.getIdFromStr(roleId)));
        } else if (isCustomRole(id)) {
            // Custom role who contains the role id
            allUserIds = ArrayUtils.addAll(allUserIds, ProcessUtils.getPlatformProvider().getUsersByCustomRoleId(ProcessUtils.getIdFromStr(roleId)));
        }
        return allUserIds;
    }

    /**
     * @param id
     *            user id or role id
     * @return JSONObject
     */
    public static JSONObject getOperatorJSON(String id) {
        JSONObject json = new JSONObject();
        if (id == null) {
            return json;
        }
        try {
            String text = "";
            // If the name lookup throws, the error is logged and the returned object may be
            // missing "value" and "text".
            if (ReportDelimiter.containsRoleDelimiter(id)) {
                text = getRoleName(id);
            } else {
                text = ProcessUtils.getUserName(ProcessUtils.getUserIdFromStr(id));
            }
            json.put("value", id);
            json.put("text", text);
        } catch (Exception e) {
            FRContext.getLogger().error(e.getMessage());
        }
        return json;
    }

    /**
     * @param id
     *            The test string,to judge whether it's a company role.
     * @return Whether the string is a company role.
     */
    public static boolean isCompanyRole(String id) {
        if (id == null) {
            return false;
        }
        if (!ReportDelimiter.containsRoleDelimiter(id)) {
            return false;
        }
        // A role type that is not numeric throws NumberFormatException to the caller.
        return Integer.parseInt(ReportDelimiter.getRoleType(id)) == ROLE_COMPANY;
    }

    /**
     * @param id
     *            The test string,to judge whether it's a custom role.
     * @return Whether the string is a custom role.
     * @see #isCompanyRole(String)
     */
    public static boolean isCustomRole(String id) {
        if (id == null) {
            return false;
        }
        if (!ReportDelimiter.containsRoleDelimiter(id)) {
            return false;
        }
        return Integer.parseInt(ReportDelimiter.getRoleType(id)) == ROLE_CUSTOM;
    }

    /**
     * @param text
     *            A user or a role information string.
     * @return The operator name.
     */
    public static String getOperatorName(String text) {
        if (text == null) {
            return null;
        }
        if (!ReportDelimiter.containsRoleDelimiter(text)) {
            return ProcessUtils.getUserName(ProcessUtils.getUserIdFromStr(text));
        }
        return getRoleName(text);
    }

    /**
     * @param role
     *            A role information string.
     * @return The role name.
     */
    public static String getRoleName(String role) {
        // This expects a delimited role string. Any role that is not a company role is looked up
        // as a custom role.
        long roleId = ProcessUtils.getIdFromStr(ReportDelimiter.getRoleId(role));
        if (isCompanyRole(role)) {
            return ProcessUtils.getCompanyRoleName(roleId);
        }
        return ProcessUtils.getCustomRoleName(roleId);
    }

    /**
     * Whether equals another operator.
     */
    @Override
    public boolean equals(Object obj) {
        // dataSource and operateJSON are ignored. Ids must match in the same order, so {a, b} is
        // not equal to {b, a}. hashCode is not overridden, so equal operators may still hash
        // differently.
        if (!(obj instanceof ProcessOperator)) {
            return false;
        }
        ProcessOperator another = (ProcessOperator) obj;
        if (another.type != type) {
            return false;
        }
        if (another.ids == null || ids == null) {
            return false;
        }
        if (another.ids.length != ids.length) {
            return false;
        }
        for (int i = 0; i < ids.length; i++) {
            if (!ComparatorUtils.equals(another.ids[i], ids[i])) {
                return false;
            }
        }
        return true;
    }
}

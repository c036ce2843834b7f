/*
 * Lazily builds one DataAccessObjectOperator for each process-related table and hands out sessions
 * from it. Each getter locks on the class. On the first call it creates the operator from its
 * properties class, runs checkTables, and logs any failure instead of rethrowing it. Each
 * create...Session method goes through its getter, so setup happens before the first session
 * starts. The task-execution getter also opens a platform database connection and uses
 * findColumnInTable and addTableColumn to add a BIGINT frTaskId column to FR_PROCESS_TASK_IMPL
 * when that column is missing.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.base.FRContext;
import com.fr.data.core.db.DBUtils;
import com.fr.data.core.db.dialect.Dialect;
import com.fr.data.core.db.dialect.DialectFactory;
import com.fr.data.core.db.dml.AddColumn;
import com.fr.data.core.db.dml.Select;
import com.fr.data.core.db.dml.Table;
import com.fr.data.core.db.tableObject.Column;
import com.fr.data.core.db.tableObject.ColumnSize;
import com.fr.data.dao.DAOManagerFactory;
import com.fr.data.dao.DataAccessObjectOperator;
import com.fr.data.dao.DataAccessObjectSession;
import com.fr.web.core.db.PlatformDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * 流程保存DAOManager
 * 
 *
 */
public class ProcessDAOManager { 
	
	/**
	 * Table name inspected and altered for the frTaskId column in
	 * getProcessTaskImplJDBCDAOManager.
	 */
	public static String FR_PROCESS_TASK_IMPL = "FR_PROCESS_TASK_IMPL";
	//流程定义
    private static DataAccessObjectOperator reportProcessManager = null;
    //流程任务分配
    private static DataAccessObjectOperator processTaskManager = null;
    //流程任务执行情况
    private static DataAccessObjectOperator processTaskImplManager = null;
    //流程节点
    private static DataAccessObjectOperator processNodeManager = null;
    //toast提示
    private static DataAccessObjectOperator alertToastManager = null;
    //toast提示
    private static DataAccessObjectOperator remindToastManager = null;
    //流程日志
    private static DataAccessObjectOperator processLogManager = null;
    //未提交的填报数据
    private static DataAccessObjectOperator stashDataManager = null;
    
    /**
     * 获取流程模板数据回话
     * @return 流程模板数据回话
     */
    public static DataAccessObjectSession createReportProcessSession() {
        // Going through the getter ensures the operator exists and checkTables has run before the
        // session starts.
        return ProcessDAOManager.getReportProcessJDBCDAOManager().startSession();
    }

    /**
     * 流程模板JDBCDAOManager
     * 
     * @return 流程模板JDBCDAOManager
     */
    public static DataAccessObjectOperator getReportProcessJDBCDAOManager() {
        // All getters here share the one class lock, so first-time setup for one table blocks the
        // other getters until it finishes. The field is assigned before checkTables, so a failed
        // check is logged, the operator stays cached, and the check is not retried on later calls.
        synchronized (ProcessDAOManager.class) {
            if (ProcessDAOManager.reportProcessManager == null) {
            	ProcessDAOManager.reportProcessManager =
                    DAOManagerFactory.createJDBCDAOManager(new ReportProcessJDBCProperties());
                try {
                	ProcessDAOManager.reportProcessManager.checkTables();
                }
                catch (Exception exp) {
                    FRContext.getLogger().error(exp.getMessage(), exp);
                }
            }
            return ProcessDAOManager.reportProcessManager;
        }
    }
    
    /**
     * 获取流程任务分配数据回话
     * @return 流程任务分配数据回话
     */
    public static DataAccessObjectSession createProcessTaskSession() {
        return ProcessDAOManager.getProcessTaskJDBCDAOManager().startSession();
    }

    /**
     * 流程任务分配JDBCDAOManager
     * 
     * @return 流程任务分配JDBCDAOManager
     */
    public static DataAccessObjectOperator getProcessTaskJDBCDAOManager() {
        // Same lazy pattern as the process getter: create once under the class lock, check tables,
        // log failures and keep the operator.
        synchronized (ProcessDAOManager.class) {
            if (ProcessDAOManager.processTaskManager == null) {
            	ProcessDAOManager.processTaskManager =
                    DAOManagerFactory.createJDBCDAOManager(new ProcessTaskJDBCProperties());
                try {
                	ProcessDAOManager.processTaskManager.checkTables();
                }
                catch (Exception exp) {
                    FRContext.getLogger().error(exp.getMessage(), exp);
                }
            }
            return ProcessDAOManager.processTaskManager;
        }
    }
    
    /**
     * 获取流程节点数据回话
     * @return 流程节点模板数据回话
     */
    public static DataAccessObjectSession createProcessNodeSession() {
        return ProcessDAOManager.getProcessNodeJDBCDAOManager().startSession();
    }

    /**
     * 流程节点JDBCDAOManager
     * 
     * @return 流程节点JDBCDAOManager
     */
    public static DataAccessObjectOperator getProcessNodeJDBCDAOManager() {
        // Same lazy pattern, applied to the node table.
        synchronized (ProcessDAOManager.class) {
            if (ProcessDAOManager.processNodeManager == null) {
            	ProcessDAOManager.processNodeManager =
                    DAOManagerFactory.createJDBCDAOManager(new ProcessNodeJDBCProperties());
                try {
                	ProcessDAOManager.processNodeManager.checkTables();
                }
                catch (Exception exp) {
                    FRContext.getLogger().error(exp.getMessage(), exp);
                }
            }
            return ProcessDAOManager.processNodeManager;
        }
    }
    
    /**
     * 获取流程任务执行数据回话
     * @return 流程任务执行模板数据回话
     */
    public static DataAccessObjectSession createProcessTaskImplSession() {
        return ProcessDAOManager.getProcessTaskImplJDBCDAOManager().startSession();
    }

    /**
     * 流程任务执行JDBCDAOManager
     * 
     * @return 流程任务执行JDBCDAOManager
     */
    public static DataAccessObjectOperator getProcessTaskImplJDBCDAOManager() {
        // This getter also upgrades an existing task-execution table that lacks frTaskId, and it
        // does so only once, when the operator is first created.
        synchronized (ProcessDAOManager.class) {
            if (ProcessDAOManager.processTaskImplManager == null) {
            	ProcessDAOManager.processTaskImplManager =
                    DAOManagerFactory.createJDBCDAOManager(new ProcessTaskImplJDBCProperties());
                try {
                	// 流程任务执行表缺少frTaskId字段时补上该字段
                	Connection conn = PlatformDB.getDB().createConnection();
                	// checkTables runs before the column check, so the table exists by the time
                	// its columns are inspected.
                	ProcessDAOManager.processTaskImplManager.checkTables();
                	try {
						// Auto-commit is turned off so the ALTER is committed explicitly. When the
						// column already exists, nothing is committed and the connection is simply
						// closed.
						conn.setAutoCommit(false);
                        Dialect dialect = DialectFactory.generateDialect(conn);
                        if (!findColumnInTable("frTaskId", conn, FR_PROCESS_TASK_IMPL)) {
                        	addTableColumn(conn, dialect, new Column("frTaskId", Types.BIGINT, new ColumnSize(8)), FR_PROCESS_TASK_IMPL);
                        	conn.commit();
                        }
					} finally {
						DBUtils.closeConnection(conn);
					}
                }
                catch (Exception exp) {
                    FRContext.getLogger().error(exp.getMessage(), exp);
                }
            }
            return ProcessDAOManager.processTaskImplManager;
        }
    }
    
	/**
	 * Builds a dialect-specific ADD COLUMN statement with AddColumn and runs it on the caller's
	 * connection, leaving the commit to the caller. An SQLException from execute propagates, while
	 * a failure closing the statement is ignored.
	 */
	public static void addTableColumn(Connection conn, Dialect dialect, Column frTaskIdColumn,
			String tableName) throws SQLException{
		Table tb = new Table(tableName);
		AddColumn task = new AddColumn(tb, frTaskIdColumn, dialect);
		PreparedStatement stmt = null;
		try {
		    stmt = task.createPreparedStatement(conn);
		    stmt.execute();
		} finally {
		    try {
		        if (stmt != null) {
		            stmt.close();
		        }
		    } catch (SQLException e) {
		        //ignore
		    }
		}
	}
	
	/**
	 * Detects a column by running a plain select on the table and reading the result metadata, not
	 * by querying the database catalog. Names are compared case-insensitively, so a column
	 * reported as "FRTASKID" matches "frTaskId". Any SQLException while preparing or running the
	 * select yields false, which makes the caller try to add the column.
	 */
	private static boolean findColumnInTable(String columnName, Connection conn, String tableName) {
		Table frtable = new Table(tableName);
		Dialect dialect = DialectFactory.generateDialect(conn);
		Select select = new Select(frtable, dialect);

		PreparedStatement test = null;
		try {
		    test = select.createPreparedStatement(conn);
		} catch (SQLException e) {
		    return false;
		}

		ResultSet rs = null;
		try {
		    // Only the metadata is used; no rows are read from the result set.
		    rs = test.executeQuery();
		    ResultSetMetaData md = rs.getMetaData();
		    int columns = md.getColumnCount();
		    for (int i = 1; i <= columns; i++) {
		        if (columnName.equalsIgnoreCase(md.getColumnName(i))) {
		            return true;
		        }
		    }
		    return false;
		} catch (SQLException e) {
		    try {
		        test.close();
		    } catch (SQLException e1) {
		        //ignore
		    }
		    return false;
		}
	}
		
	
    /**
     * 获取日志数据回话
     * @return 日志数据回话
     */
    public static DataAccessObjectSession createProcessLogSession() {
        return ProcessDAOManager.getProcessLogJDBCDAOManager().startSession();
    }

    /**
     * 获取日志JDBCDAOManager
     * 
     * @return 日志JDBCDAOManager
     */
    public static DataAccessObjectOperator getProcessLogJDBCDAOManager() {
        // Same lazy pattern, applied to the process log table.
        synchronized (ProcessDAOManager.class) {
            if (ProcessDAOManager.processLogManager == null) {
            	ProcessDAOManager.processLogManager =
                    DAOManagerFactory.createJDBCDAOManager(new ProcessLogJDBCProperties());
                try {
                	ProcessDAOManager.processLogManager.checkTables();
                }
                catch (Exception exp) {
                    FRContext.getLogger().error(exp.getMessage(), exp);
                }
            }
            return ProcessDAOManager.processLogManager;
        }
    }
    
    /**
     * 获取未提交填报数据回话
     * @return 未提交填报数据回话
     */
    public static DataAccessObjectSession createStashDataSession() {
        return ProcessDAOManager.getStashDataJDBCDAOManager().startSession();
    }

    /**
     * 获取未提交填报数据JDBCDAOManager
     * 
     * @return 未提交填报数据JDBCDAOManager
     */
    public static DataAccessObjectOperator getStashDataJDBCDAOManager() {
        // Same lazy pattern, applied to the unsubmitted entry data table.
        synchronized (ProcessDAOManager.class) {
            if (ProcessDAOManager.stashDataManager == null) {
            	ProcessDAOManager.stashDataManager =
                    DAOManagerFactory.createJDBCDAOManager(new StashDataJDBCProperties());
                try {
                	ProcessDAOManager.stashDataManager.checkTables();
                }
                catch (Exception exp) {
                    FRContext.getLogger().error(exp.getMessage(), exp);
                }
            }
            return ProcessDAOManager.stashDataManager;
        }
    }

}

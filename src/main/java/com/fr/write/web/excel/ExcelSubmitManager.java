/*
 * Keeps a static registry of submit processes by process id, along with per-process ordered lists
 * of task ids. Every method guards both maps with the class lock. A task is first in line only
 * while it sits at index 0, so the queue moves only when removeTaskQueue drops the head. A timer
 * created at class load removes stale processes and deletes their files. A servlet-stop listener
 * cancels that timer.
 */
package com.fr.write.web.excel;

import com.fr.base.FRContext;
import com.fr.stable.StableUtils;
import com.fr.stable.web.ServletContext;
import com.fr.stable.web.ServletContextAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** 管理填报提交任务及每个processid对应的任务排队, 并定时回收超时的任务 */
public class ExcelSubmitManager {
	/**
	 * Maps a process id string to a SubmitProcess, and is read and changed here only under the
	 * class lock.
	 */
	public static final Map PROCESS_TABLE = new HashMap(64); // 存放所有执行中的填报任务表
	private static Timer EXCEL_SUBMIT_TIMER = null;
	public static final String PROCESS_ID = "processid";
	/** 存放每个processid对应的任务列表 */
	public static final Map PROCESS_TASK_QUEUE = new HashMap(64);
	/**
	 * Both timeouts are in milliseconds and apply to processes whose state is not 0: the longer
	 * one to those with a file, the shorter one to those without.
	 */
	private static final long FILE_TIMEOUT = 3600000; // 60 min
	private static final long SIMPLE_TIMEOUT = 300000; // 5 min

	static {
		try {
			EXCEL_SUBMIT_TIMER = new Timer();
			// First runs after 900000 ms (15 minutes), then every 1200000 ms (20 minutes). If
			// construction fails, the error is logged and no sweep ever runs.
			EXCEL_SUBMIT_TIMER.schedule(new TimerTask() {
						public void run() {
							removeTimeoutProcesss();
						}
					}, 900000, 1200000); // check timeout 15 min after start, check
																// 20 min each period
		} catch (Exception e) {
			FRContext.getLogger().error("ExcelSubmit timeout schedule init failed! " + e.getMessage(),e);
		}
		
		ServletContext.addServletContextListener(new ServletContextAdapter() {
			public void onServletStop() {
				try {
					if(EXCEL_SUBMIT_TIMER!=null)//防止EXCEL_SUBMIT_TIMER未初始化就关闭的异常情况
						EXCEL_SUBMIT_TIMER.cancel();
				} catch(Throwable e) {  
					FRContext.getLogger().error("cancel timer-2 failed");
				}
			}
		});
	}


	/**
	 * 将超时没处理的process移除
	 */
	private static void removeTimeoutProcesss() {
		// Stale processes with files are collected under the class lock and their files are
		// deleted afterwards, so slow disk work does not block the registry.
		java.util.List fileProcess = new ArrayList();
		synchronized (ExcelSubmitManager.class) {
			// 查找超时的process,从PROCESS_TABLE中移除,删除文件
			long currentTime = System.currentTimeMillis();
			for (Iterator iter = PROCESS_TABLE.entrySet().iterator(); iter.hasNext();) {
				Map.Entry entry = (Map.Entry) iter.next();
				SubmitProcess sp = (SubmitProcess) entry.getValue();
				// A state-0 process expires after 7200000 ms, which is two hours. For example, a
				// non-zero-state process with no file dealt 360000 ms ago exceeds 300000 and is
				// removed.
				if (sp.getProcessState() == 0) {
					if (currentTime - sp.getDealTime() > 7200000L) {
						if (sp.getFilePath() != null) {
							fileProcess.add(sp);
						}
						iter.remove();
					}
				} else {
					if (sp.getFilePath() != null) {
						if (currentTime - sp.getDealTime() > ExcelSubmitManager.FILE_TIMEOUT) {
							fileProcess.add(sp);
							iter.remove();
						}
					} else {
						if (currentTime - sp.getDealTime() > ExcelSubmitManager.SIMPLE_TIMEOUT) {
							iter.remove();
						}
					}
				}
			}
		}
		// 删除文件的操作在同步块外进行, 删除时在sp上加锁
		for(int i =0,len = fileProcess.size();i<len;i++){
			SubmitProcess sp = (SubmitProcess)fileProcess.get(i);
			// Locks each process while deleting its file and nulls the path, so a repeat pass
			// skips it. Exceptions are swallowed so that one failure does not stop the rest.
			synchronized (sp) {
				try {
					if (sp.getFilePath() != null) {
						StableUtils.deleteFile(new File(sp.getFilePath()));
						sp.setFilePath(null);
					}
				} catch (Exception e) {}
			}
		}
	}

	/**
	 * 根据processid取 SubmitProcess对象
	 */
	public static SubmitProcess getSubmitProcess(String strProcessId) throws Exception {
		synchronized (ExcelSubmitManager.class) {
			// A null id returns null rather than throwing, whatever the throws clause says.
			if (strProcessId == null) {
				return null;
			}
			return (SubmitProcess) PROCESS_TABLE.get(strProcessId);
		}
	}

	/**
	 * 根据processid删除 SubmitProcess对象
	 */
	public static void removeSubmitProcess(String strProcessId) throws Exception {
		synchronized (ExcelSubmitManager.class) {
			if (strProcessId == null) {
				return;
			}
			PROCESS_TABLE.remove(strProcessId);
		}
	}

	/**
	 * add task to task queue.
	 */
	public static void addTaskQueue(String proId, String taskId) {
		synchronized (ExcelSubmitManager.class) {
			if (proId == null || taskId == null) {
				return;
			}
			// The list is created on a process's first task. Duplicate task ids are not rejected,
			// and indexOf finds the earliest one.
			java.util.List l = (java.util.List) PROCESS_TASK_QUEUE.get(proId);
			if (l == null) {
				l = new ArrayList();
				l.add(taskId);
				PROCESS_TASK_QUEUE.put(proId, l);
			} else {
				l.add(taskId);
			}
		}
	}

	/**
	 * 对应的task是否已经是当前processid对应的排队首位
	 */
	public static boolean isAheadInQueue(String proId, String taskId) {
		synchronized (ExcelSubmitManager.class) {
			if (proId == null || taskId == null) {
				return false;
			}
			boolean isOnTop = false;
			java.util.List l = (java.util.List) PROCESS_TASK_QUEUE.get(proId);
			if (l != null) {
				// Only the first position counts, and an unknown process or task gives false.
				int index = l.indexOf(taskId);
				isOnTop = (index == 0);
			}
			return isOnTop;
		}
	}

	/**
	 * 删除当前的任务
	 */
	public static void removeTaskQueue(String proId, String taskId) {
		synchronized (ExcelSubmitManager.class) {
			if (proId == null || taskId == null) {
				return;
			}
			java.util.List l = (java.util.List) PROCESS_TASK_QUEUE.get(proId);
			if (l == null) {
				return;
			} else {
				// Removes only the first matching id. An emptied list is dropped so the map does
				// not keep dead process ids.
				l.remove(taskId);
				if (l.isEmpty()) {
					PROCESS_TASK_QUEUE.remove(proId);
				}
			}
		}
	}
}

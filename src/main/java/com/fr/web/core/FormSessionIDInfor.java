/*
 * Keeps the per-session state of one opened form: the lazily loaded Form, the user's
 * authentication, the execution parameters and a cache of element case results. The Form is read
 * from bookPath on first access and dropped again by clearPageSet, which also empties the result
 * cache and the session's chart cache, so the next access reloads it. Formula variables such as
 * Current_Au, __reportlet__ and block intervals are resolved here, with block intervals passed on
 * to the element case widget they name. Parameters are merged over the form's declared parameters
 * when the parameter map is requested.
 */
package com.fr.web.core;

import com.fr.base.FRContext;
import com.fr.base.Parameter;
import com.fr.base.chart.ChartWebSource;
import com.fr.base.io.IOFile;
import com.fr.data.TableDataSource;
import com.fr.form.FormElementCaseProvider;
import com.fr.form.FormElementCaseResultProvider;
import com.fr.form.main.Form;
import com.fr.form.main.FormIO;
import com.fr.form.ui.ElementCaseEditor;
import com.fr.form.ui.Widget;
import com.fr.general.ComparatorUtils;
import com.fr.general.FRLogManager;
import com.fr.general.RegistEditionException;
import com.fr.general.VT4FR;
import com.fr.parser.BlockIntervalLiteral;
import com.fr.privilege.Authentication;
import com.fr.script.Calculator;
import com.fr.script.CalculatorMap;
import com.fr.stable.StringUtils;
import com.fr.stable.script.Atom;
import com.fr.stable.script.CalculatorProvider;
import com.fr.web.utils.WebUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * session id 信息，记录一些用户身份，用户当前打开的模板的状态
 */
public class FormSessionIDInfor extends WidgetSessionIDInfor {
	
	private static final long serialVersionUID = -4118782575551871808L;
	/**
	 * Null means "not loaded"; getForm2Show reads it from bookPath on the next call, and
	 * clearPageSet resets it to null.
	 */
	private Form form2Show; 	// 当前点亮的Form
	private Authentication currentAuthentication;
	/**
	 * Keys are upper-cased element case names. The map is created lazily by getMap and discarded
	 * by clearResultElementCase.
	 */
	private ConcurrentHashMap<String, FormElementCaseResultProvider> resultMap; // 组件结果集
	
	public FormSessionIDInfor(String remoteAddress, Form form2Show, String bookPath, Map<String, Object> v,
							  Authentication currentAuthentication) {
		this.remoteAddress = remoteAddress;
		this.form2Show = form2Show;
		this.bookPath = bookPath;
		this.parameterMap4Execute = CalculatorMap.create(v); 
		this.currentAuthentication = currentAuthentication;
		this.updateTime();
	}
	
	public Form getForm2Show() {
	    synchronized(this) {
	    	// If reading fails, the error message is logged and null is returned; the field stays
	    	// null, so the next call tries to read again.
	    	if(form2Show == null){
	    		try {
	    			form2Show = FormIO.readForm(FRContext.getCurrentEnv(), bookPath);
	    		} catch (Exception e) {
	    			FRContext.getLogger().error(e.getMessage());
	    		}
	    	}
	    	return form2Show;
	    }
	}

	@Override
    public TableDataSource getTableDataSource() {
        return getForm2Show();
    }
	
	@Override
	public String getWebTitle() {
		// 计算出来的webtitle值优先级最高
        Object title = parameterMap4Execute.get("WEBTITLE");
        // A computed WEBTITLE parameter replaces the cached title on every call, not only the
        // first.
        if (title != null) {
        	webTitle = title.toString();
        }
        // Fallback is the file name without its last extension, e.g. bookPath "demo/sales.frm"
        // gives "sales".
        if (webTitle == null && StringUtils.isNotBlank(bookPath)) {
        	String t = new File(bookPath).getName();
	        int idx;
	        if ((idx = t.lastIndexOf('.')) != -1) {
	        	t = t.substring(0, idx);
	        }
	        webTitle = t;
        }
        return webTitle;
    }
	
    /**
     * Clears the thread-level log session and formula namespace before dropping the page set.
     */
    public void release() {
    	FRLogManager.setSession(null);
    	Calculator.putThreadSavedNameSpace(null);
		clearPageSet();
    }
	
	/**
	 * 获取指定控件
	 * @param req				http请求
	 * @param res				http响应
	 * @return					widget控件
	 * @throws Exception		暂不处理
	 */
	public Widget inspectWidget(HttpServletRequest req, HttpServletResponse res) throws Exception {
		
		String widgetName = WebUtils.getHTTPRequestParameter(req, "widgetname");
		Widget widget2Show = getForm2Show().getWidgetByName(widgetName);
		
		return widget2Show;
	}
	
    /**
     * 解析一些如'Current_Au', __reportlet__之类的内部变量
     * @param obj               对象
     * @param provider          计算器
     * @return                  解析出来的值
     */
    protected Object resolveVariable(Object obj, CalculatorProvider provider) {
    	if(obj instanceof String && ComparatorUtils.equals(obj, "Current_Au")) {
    		return currentAuthentication;
    	}

    	if (ComparatorUtils.equals(obj, "__reportlet__")) {
    		return bookPath;
    	}
    	
    	// Cell references such as A1 inside a named block cannot be resolved by name alone, so
    	// they go through the element case.
    	if (obj instanceof BlockIntervalLiteral) {
    		return resolveBlockInterval(obj, provider);
    	}
    	
    	return null;
    }
    
    /**
     * 解析单元格的函数和区域，如A1+B1 = 1,单元格名称是识别不出来的
     * @param currentobj        对象
     * @param currentProvider   计算器
     * @return                  对象计算出来的值
     */
    private Object resolveBlockInterval(Object currentobj, CalculatorProvider currentProvider) {
    	BlockIntervalLiteral blockIntervalLiteral = (BlockIntervalLiteral) currentobj;
        Atom atom = blockIntervalLiteral.getBlockAtom();
        String blockName = blockIntervalLiteral.getBlockName();
        
        // 块名前加个$也是可以使用的
        if(blockName.startsWith("$")) {
        	// "$chart1" and "chart1" name the same block.
        	blockName = blockName.substring(1);
        }
        
        // Assumes the widget with this name is an ElementCaseEditor; the name is set on the case
        // so cached results of different cases are kept apart.
        ElementCaseEditor elementCaseEdtor = (ElementCaseEditor)getForm2Show().getWidgetByName(blockName);
        FormElementCaseProvider ec = elementCaseEdtor.getElementCase();
        ec.setName(blockName);//给一个可以区分elementcase的，以免下面计算的时候取错缓存的进行计算
        // For an atom such as "A1Dir", every "Dir" is removed and "A1" is passed to
        // resolveExpandAttr; any other atom is resolved as a column-row range.
        if(atom.toString().endsWith("Dir") == true){//判断是否为nameAuto_0Dir2之类
        	String expand = atom.toString().replaceAll("Dir", "");
        	return ec.resolveExpandAttr(this, expand);
        }
        return ec.resolveVariable(this, atom.toColumnRowRange(), currentProvider);
    }

    /**
     * 获取解析这个session的描述
     * @return  描述
     */
    public String getDurationPrefix() {
        String des = null;
        if (bookPath != null) {
            String[] split = bookPath.split("/");
            // Keeps the extension, unlike getWebTitle: "demo/sales.frm" gives "sales.frm".
            des = split[split.length - 1];
        }else{
            des = getWebTitle();
        }
        return des;
    }
    /**
     * 获取解析这个session对应的模板
     * @return 模板
     */
    @Override
    public IOFile getForm() {
    	return getForm2Show();
    }
	
	@Override
    public void applySessionIDInforParameters(HttpServletRequest req) {
		applySessionIDInforParameters(WebUtils.parameters4SessionIDInfor(req));
    }	

    public void applySessionIDInforParameters(Map<String, Object> v) {
    	// New values overwrite existing keys of the same name; the map is created first if it is
    	// still null.
    	synchronized (sessionID) {
    		if(parameterMap4Execute == null) {
    			parameterMap4Execute = CalculatorMap.createEmptyMap();
    		}
    		parameterMap4Execute.putAll(v);
    	}
    }
	
	@Override
    public void clearPageSet() {
    	synchronized(sessionID) {
    		// Clearing the form forces a reload from bookPath on the next getForm2Show.
    		form2Show = null;
    		clearResultElementCase();
    		// 删除所有属于当前session的chart缓存
			ChartWebSource.clear(getSessionID());
    	}
    }
	
	public void clearResultElementCase() {
    	synchronized(sessionID) {
    		if(resultMap != null) {
    			resultMap.clear();
    			resultMap = null;
    		}
    	}
    }

	private ConcurrentHashMap<String, FormElementCaseResultProvider> getMap(){
		if(resultMap == null) {
			resultMap = new ConcurrentHashMap<String, FormElementCaseResultProvider>();
		}
		return resultMap;
	}
	
	/**
	 * 获取组件结果集
	 * @param elementCaseName    组件名
	 * @return 以组件名为标识的结果集
	 */
	@Override
	public FormElementCaseResultProvider getElementCaseResult(String elementCaseName) {
		if(elementCaseName == null) {
			return null;
		}
		// Lookup is case-insensitive because names are upper-cased on both put and get; a null
		// name returns null here and is ignored by putElementCaseResult.
		return getMap().get(elementCaseName.toUpperCase());
	}

	@Override
	public void putElementCaseResult(String elementCaseName, FormElementCaseResultProvider result) {
		if(elementCaseName == null) {
			return;
		}
		getMap().put(elementCaseName.toUpperCase(), result);
	}
	
	public Map<String, Object> updatePara(){
		// Returns a copy, so changes by the caller do not touch the session's parameters.
		Map<String, Object> mapTmp = new HashMap<String, Object>(parameterMap4Execute);
		return mapTmp;
	}

    @Override
    public void handleUnregister() {
        // Always throws, signalling that the form feature is not covered by the registration.
        throw new RegistEditionException(VT4FR.FORM);
    }

    @Override
    public Map getParameterMap() {
        return dealWithParameters(getParameterMap4Execute());
    }

    /**
     * The form's declared parameters form the base and the given values are put on top, overriding
     * parameters of the same name. Only the already loaded form2Show field is read, so declared
     * parameters are left out while the form is not loaded. With no map and no declared
     * parameters, an empty map is returned.
     */
    private Map dealWithParameters(Map parameterMap) {
        Parameter[] ps4Report = null;
        if (this.form2Show != null) {
            ps4Report = this.form2Show.getParameters();
        }

        if (parameterMap == null) {
            return ((ps4Report == null || ps4Report.length == 0) ? Collections.EMPTY_MAP : CalculatorMap.create(ps4Report));
        } else {
            CalculatorMap calculatorMap = ((ps4Report == null || ps4Report.length == 0) ? new CalculatorMap() : CalculatorMap.create(ps4Report));
            calculatorMap.putAll(parameterMap);
            return calculatorMap;
        }
    }
}

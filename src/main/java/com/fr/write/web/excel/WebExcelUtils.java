/*
 * Parses a multipart upload request, picks one file by the "fileIndex" parameter and turns its
 * bytes into a TemplateWorkBook. An import processor registered with ExtraReportClassManager is
 * used if one exists, otherwise the default processor. It returns null when the request carries no
 * files.
 */
package com.fr.write.web.excel;

import com.fr.base.Utils;
import com.fr.main.TemplateWorkBook;
import com.fr.report.ExtraReportClassManager;
import com.fr.report.fun.ExcelImportProcessor;
import com.fr.stable.StringUtils;
import com.fr.web.core.upload.SmartFile;
import com.fr.web.core.upload.SmartFiles;
import com.fr.web.core.upload.SmartUpload;
import com.fr.web.utils.WebUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebExcelUtils {

    /**
     * Excel上传异常
     */
    public static class ExcelUploadException extends Exception {
		/**
		 * The private constructor lets only this class create the exception.
		 */
		private ExcelUploadException(String msg) {
			super(msg);
		}	
	}

    /**
     * 导入上传的Excel
     * <p/>
     * req 请求
     * rep 响应
     * cols2CtColMap 传给导入处理器的参数
     */
    public static TemplateWorkBook dealWithUploadExcel(HttpServletRequest req, HttpServletResponse rep, Map<String, Object> cols2CtColMap) throws Exception {
    	ServletContext application = req.getSession().getServletContext();
    	SmartUpload su = new SmartUpload();
		su.initialize(application, req, rep);
		su.upload();
		SmartFiles files = su.getFiles();
		if (files.getSize() == 0) {
			return null;
		}
		String fileIndexTemp = WebUtils.getHTTPRequestParameter(req, "fileIndex");
		// A non-numeric fileIndex throws NumberFormatException, and an out-of-range one falls back
		// to 0. For example, index 3 with two files selects file 0.
		int fileIndex = fileIndexTemp == null ? 0 : Integer.parseInt(Utils.objectToString(fileIndexTemp));
		if(fileIndex < 0 || fileIndex >= files.getSize()){
			fileIndex = 0;
		}
		SmartFile smartFile = files.getFile(fileIndex);
		String contentType = smartFile.getContentType();
		InputStream is = null;
		TemplateWorkBook ret = null;
		try {
			is = new ByteArrayInputStream(smartFile.getBytes());
			// A blank content type aborts with "typewrong", and the finally block still closes the
			// stream.
			if (StringUtils.isBlank(contentType)) {
				throw new ExcelUploadException("typewrong");//error excelupload Type
			}
			String fileName = smartFile.getFileName().toLowerCase();
            // The lowercased file name is passed so the processor can choose a parser. The column
            // map goes through to it unchanged.
            ExcelImportProcessor processor = (ExcelImportProcessor)ExtraReportClassManager.getInstance().getSingle("ExcelImportProcessor");
            if (processor == null){
            	processor = new DefaultExcelImporterProcessor();
            }
            ret = processor.generateWorkBookByStream(is, fileName, cols2CtColMap);
		}  finally {
			if(is != null) {
				is.close();
			}
		}
		return ret;
    }
    
    public static TemplateWorkBook dealWithUploadExcel(HttpServletRequest req, HttpServletResponse rep) throws Exception {
    	// Supplies an empty, mutable map for callers that have no column mapping.
    	return dealWithUploadExcel(req, rep, new HashMap());
    }
}

/*
 * Opens previews of the attachments selected in a list view. invokeOperation reads the selected
 * primary keys and queries matching bos_attachment rows. For each row it calls doPackUrl, which
 * builds a session-encrypted preview URL and sends an HTTP GET to it through sendGet. The JSON
 * reply then decides whether to show an error tip, swap in a returned URL, or open the built URL.
 * The only shared state is the static logger.
 */
package kd.bos.entity.operate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AttachmentView extends FormOperate {

	private static Log log = LogFactory.getLog(AttachmentView.class);

	@Override
	protected int hasRight(OperationResult result) {
		// Returns 1 on every call without inspecting result.
		return 1;
	}

	@Override
	public OperationResult invokeOperation() {
		final IListView lv = (IListView)getView();
		ListSelectedRowCollection rows = lv.getSelectedRows();
		Object[] pkIds = rows.getPrimaryKeyValues();
		// A null or empty selection shows a tip and returns null before any query runs.
		if (pkIds == null || pkIds.length == 0) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","AttachmentView_0","bos-entity-business",new Object[0]));
			return null;
		}
		// The limit of 10 applies only under the "attachmentview" operate key; under any other
		// key, 11 or more rows go through.
		if ("attachmentview".equals(this.getOperateKey()) && pkIds.length > 10) {
			this.getView().showTipNotification(ResManager.loadKDString("预览最多支持选择10个附件。","AttachmentView_1","bos-entity-business",new Object[0]));
			return null;
		}
		ORM orm = ORM.create();
		QFilter filter = new QFilter("id", "in", pkIds);
		// Ids with no bos_attachment row yield no preview, and each returned row opens its own
		// URL; the ffileid value is passed as url and fbilltype as fId.
		DynamicObjectCollection dataset = orm.query("bos_attachment", "id,ffileid,fbilltype", new QFilter[] { filter });
		for (DynamicObject data : dataset) {
			this.doPackUrl(data.getString("ffileid"),data.getString("fbilltype"));
		}
		return null;
	}

	protected void doPackUrl(String url,String fId){
		// The value is URL-encoded, expanded to the full attachment URL and session-encrypted,
		// then download.do is swapped for preview.do.
		String attachmentFullUrl = getEncreptURL(UrlService.getAttachmentFullUrl(URLEncoder.encode(url)));
		attachmentFullUrl = attachmentFullUrl.replace("download.do", "preview.do");
		// Only a URL that lacks the &kdedcba= parameter goes through encryptSession a second time.
		if(!attachmentFullUrl.contains("&kdedcba=")){
			attachmentFullUrl = EncreptSessionUtils.encryptSession(attachmentFullUrl);
		}
		// fId is appended to the already-encrypted string, so it never passes through
		// encryptSession.
		attachmentFullUrl += "&fId="+fId;
		String response = sendGet(attachmentFullUrl,null);
		try {
			// An "error" status shows the description and returns without opening anything. A
			// "success" status replaces the URL with the reply's url. Any other status, a null
			// parse result or a parse or cast exception keeps the built URL.
			JSONObject resultMap = (JSONObject) JSON.parse(response);
			if(resultMap != null && "error".equals(resultMap.get("status"))){
				this.getView().showTipNotification(resultMap.get("description").toString());
				return;
			}
			if(resultMap != null && "success".equals(resultMap.get("status"))){
				attachmentFullUrl = resultMap.get("url").toString();
			}
		} catch (Exception e) {
			AttachmentView.log.error(e.getMessage(), e);
		}
		this.getView().openUrl(attachmentFullUrl);
	}
	private static String getEncreptURL(String url) {
		return EncreptSessionUtils.encryptSession(url);
	}
	/**
	 * param is appended after "?" only when it is non-empty, and the caller passes null. Reply
	 * lines are joined without separators, and any exception is logged so that partial or empty
	 * text is returned.
	 */
	public static String sendGet(String url, String param) {
		StringBuilder result = new StringBuilder();
		BufferedReader in = null;
		InputStreamReader inputStreamReader = null;
		try {
			String urlNameString = url;
			if (!StringUtils.isEmpty(param)) {
				urlNameString += "?" + param;
			}
			URL realUrl = new URL(urlNameString);
			URLConnection connection = realUrl.openConnection();
			connection.setRequestProperty("accept", "*/*");
			connection.setRequestProperty("connection", "Keep-Alive");
			connection.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
			connection.connect();
			connection.getHeaderFields();
			inputStreamReader = new InputStreamReader(connection.getInputStream());
			in = new BufferedReader(inputStreamReader);
			String line;
			while ((line = in.readLine()) != null) {
				result.append(line);
			}
		} catch (Exception e) {
			AttachmentView.log.error(e);
		} finally {
			// Each reader is closed in its own try, so a failure closing one still attempts the
			// other and is only logged as a warning.
			try {
				if (in != null) {
					in.close();
				}
			} catch (Exception e2) {
				AttachmentView.log.warn(e2);
			}
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
			} catch (Exception e2) {
				AttachmentView.log.warn(e2);
			}
		}
		return result.toString();
	}
}

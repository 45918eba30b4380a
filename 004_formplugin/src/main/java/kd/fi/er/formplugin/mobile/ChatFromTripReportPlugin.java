/*
 * When a new record is created, picks a random background image for the "back" control and sends
 * it to the client. The image comes from one of two six-entry lists: plain images for the zh_CN
 * language, "_l" variants for any other language. The chosen path is turned into a full image URL
 * and passed to the control's setBackgroundImg method.
 */
package kd.fi.er.formplugin.mobile;

import java.security.SecureRandom;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;

public class ChatFromTripReportPlugin extends AbstractMobFormPlugin {
	
	private static final Log logger = LogFactory.getLog(ChatFromTripReportPlugin.class);
	
	/**
	 * Relative image paths used when the language is zh_CN.
	 */
	private static String CHATBGURL0 = "/images/mobile/business_pic/image_sharing1.png";
	private static String CHATBGURL1 = "/images/mobile/business_pic/image_sharing11.png";
	private static String CHATBGURL2 = "/images/mobile/business_pic/image_sharing2.png";
	private static String CHATBGURL3 = "/images/mobile/business_pic/image_sharing3.png";
	private static String CHATBGURL4 = "/images/mobile/business_pic/image_sharing4.png";
	private static String CHATBGURL5 = "/images/mobile/business_pic/image_sharing5.png";
	
	private static String[] backUrls = null;
	
	static {
		if (backUrls == null) {
			// Runs once at class load, while the array is still null, so the null check always
			// passes here.
			backUrls = new String[] {CHATBGURL0, CHATBGURL1, CHATBGURL2, CHATBGURL3, CHATBGURL4, CHATBGURL5};
		}
	}
	/**
	 * "_l" variants used for every language other than zh_CN.
	 */
	private static String CHATBGURL00 = "/images/mobile/business_pic/image_sharing1_l.png";
	private static String CHATBGURL10 = "/images/mobile/business_pic/image_sharing11_l.png";
	private static String CHATBGURL20 = "/images/mobile/business_pic/image_sharing2_l.png";
	private static String CHATBGURL30 = "/images/mobile/business_pic/image_sharing3_l.png";
	private static String CHATBGURL40 = "/images/mobile/business_pic/image_sharing4_l.png";
	private static String CHATBGURL50 = "/images/mobile/business_pic/image_sharing5_l.png";
	
	private static String[] backUrls0 = null;
	static {
		if (backUrls0 == null) {
			backUrls0 = new String[] {CHATBGURL00, CHATBGURL10, CHATBGURL20, CHATBGURL30, CHATBGURL40, CHATBGURL50};
		}
	}

	@Override
    public void initialize() {
        super.initialize();
    }
	
	
	@Override
    public void afterCreateNewData(EventObject e) {
		// The image is chosen only for newly created data; super is not called here.
		this.setBgImage();
    }
	private void setBgImage() {
		String language = ResManager.getLanguage();
        // This placeholder is overwritten in both branches.
        String backgroundImgUrl = " ";
        // Exact match only: any other code, such as en_US, uses the "_l" list.
        if (language.equals("zh_CN")) {
        	backgroundImgUrl = this.getBgUrl();
        }else {
        	backgroundImgUrl = this.getBgUrl_l();
        }
        // Converts the relative path into a full URL that the client can load.
        backgroundImgUrl =  UrlService.getImageFullUrl(backgroundImgUrl);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        
        // Calls the client-side setBackgroundImg method of the control with key "back", passing
        // the URL.
        clientViewProxy.invokeControlMethod("back", "setBackgroundImg", new Object[]{backgroundImgUrl});	
	}
	private String getBgUrl() {
		// Falls back to the first image if the array is null or empty. With six entries,
		// nextInt(6) yields 0 to 5; for example, 3 picks image_sharing3.png.
		String url = CHATBGURL0;
		SecureRandom random = new SecureRandom();
		if (ChatFromTripReportPlugin.backUrls != null && ChatFromTripReportPlugin.backUrls.length > 0) {
			int index = random.nextInt(ChatFromTripReportPlugin.backUrls.length);
			url = ChatFromTripReportPlugin.backUrls[index];
		}
		return url;
	}
	private String getBgUrl_l() {
		// Same selection as getBgUrl, but over the "_l" list.
		String url = CHATBGURL00;
		SecureRandom random = new SecureRandom();
		if (ChatFromTripReportPlugin.backUrls0 != null && ChatFromTripReportPlugin.backUrls0.length > 0) {
			int index = random.nextInt(ChatFromTripReportPlugin.backUrls0.length);
			url = ChatFromTripReportPlugin.backUrls0[index];
		}
		return url;
	}
}

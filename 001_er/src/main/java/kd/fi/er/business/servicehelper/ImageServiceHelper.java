/*
 * Wraps the platform image service for bills. getImgNum copies a bill's number, id, entity name,
 * creator, modifier and timestamps into an unsaved task_billimagemap record and asks the
 * platform's image strategy for an image number for the given org. The bill must already have a
 * bill number. Strategy failures are logged and rethrown as a business exception carrying the
 * original message. The delete and preview methods pass straight through to the platform helper of
 * the same name.
 */
package kd.fi.er.business.servicehelper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 影像编号助手类
 */
public class ImageServiceHelper {

	/**日志对象定义**/
	private static Log logger = LogFactory.getLog(ImageServiceHelper.class);

	/**
	 * 获取影像编号
	 * @param dataEntry 单据
	 * @param orgId 组织id
	 * @return 影像编号
	 */
	public static String getImgNum(DynamicObject dataEntry, Long orgId) {

		String billNumber = dataEntry.getString("billno");
		// An empty bill number stops here, before any parameter record is built, so no image
		// number is requested for an unnumbered bill.
		if (StringUtils.isEmpty(billNumber)) {
			throw new KDBizException(ResManager.loadKDString("未发现编号，请联系管理员设置编号规则。",
					"ImageServiceHelper_0", "fi-er-business", new Object[0]));
		}
		MainEntityType type = EntityMetadataCache.getDataEntityType("task_billimagemap");
		// A new in-memory record of the mapping entity type; it is never saved here and only
		// carries the fields the strategy call reads.
		DynamicObject getImgNumParam = new DynamicObject(type);
		//单据创建人
		DynamicObject creator = dataEntry.getDynamicObject("creator");
		//单据修改人
		DynamicObject modifier = dataEntry.getDynamicObject("modifier");
		//单据创建时间
		Date createTime = dataEntry.getDate("createtime");
		//单据修改时间
		Date modifyTime = dataEntry.getDate("modifytime");
		//单据id
		Long billId = dataEntry.getLong("id");
		//set获取影像编号所需的参数
		getImgNumParam.set("billid", billId);
		getImgNumParam.set("billnumber", billNumber);
		//set the 当前实体dbo
		getImgNumParam.set("billtype", dataEntry.getDataEntityType().getName());
		// Every request starts with image state "0".
		getImgNumParam.set("imagestate", "0");
		getImgNumParam.set("creator", creator);
		getImgNumParam.set("createtime", createTime);
		getImgNumParam.set("modifier", modifier);
		getImgNumParam.set("modifytime", modifyTime);
		//获取影像编号
		String imageNo = null;
		try {
			// Any exception, runtime ones included, is logged with its stack trace and rethrown as
			// KDBizException whose text embeds ex.getMessage().
			imageNo = kd.bos.servicehelper.image.ImageServiceHelper.excuteImageStrategy(getImgNumParam, orgId);
			logger.info("billNumber and imageNo:" + billNumber + "/" + imageNo);
		}catch (Exception ex){
			logger.error("error generate imageno:", ex);
			throw new KDBizException(String.format(ResManager.loadKDString("生成影像编号失败:%s",
					"ImageServiceHelper_1", "fi-er-business", new Object[0]), ex.getMessage()));
		}
		return imageNo;
	}

	/**
	 * 由影像编号删除影像
	 * @param imageNo 影像编号
	 * @param userName 用户名称
	 */
	public static void deleteImage(String imageNo, String userName){

		// The third argument is passed as null; the returned status string is only written to the
		// log, and callers get nothing back.
		String deleteImage = kd.bos.servicehelper.image.ImageServiceHelper.deleteImage(imageNo, userName, null);

		logger.info("deleteImage imageNo:" + imageNo + "status : " + deleteImage);
	}


	/**
	 * 预览影像
	 * @param imageNumber 影像编号
	 * @param userID  用户ID
	 * @param userName  用户名称
	 * @return 预览结果
	 */
	public static String viewPhoto(String imageNumber,String userID, String userName){

		return kd.bos.servicehelper.image.ImageServiceHelper.viewPhoto(imageNumber,userID,userName);
	}
}

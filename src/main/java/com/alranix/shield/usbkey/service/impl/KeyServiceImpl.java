/*
 * Checks licensing for a web login. Settings are DES-encrypted in the global parameter cache and
 * decrypted with a key that is itself decrypted under a fixed key. Depending on the edition
 * string, the code checks a client key digest, a server ET99 hardware token and a licence expiry
 * date. checkLock is the entry point: it runs checkSubLock, then checkMainLock (which reads token
 * storage through readLockStoreArea and then calls operate to register or check dates), then
 * checkLicence, and sets the session marker that checkSession looks for. operate records its
 * outcome in the type_s parameter, and main prints the SQL that seeds all these parameters.
 */
package com.alranix.shield.usbkey.service.impl;

import ET99jni.CET99;
import ET99jni.IET99;
import ET99jni.RTException;

import com.alranix.shield.dao.KeyDao;
import com.alranix.shield.usbkey.model.UsbKey;
import com.alranix.shield.usbkey.service.KeyService;
import com.alranix.shield.util.HMAC_MD5;
import com.alranix.steed.globalparam.model.GlobalParam;
import com.alranix.steed.globalparam.service.GlobalParamService;
import com.alranix.steed.util.Des;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 检测USB加密锁的信息
 */
@Service("keyService")
@Transactional
public class KeyServiceImpl implements KeyService {

	/**
	 * Used only to decrypt the type_k parameter, and by main to encrypt it; every other encrypted
	 * parameter is read with the key that type_k yields.
	 */
	private static final String DEFAULT_DECRYPT_KEY = "_DEFAULT";
	
	// 加密锁信息
	private static final String TYPE_D = "type_d";
	/**
	 * These names key the dict_globalparam rows written by main; all but type_s hold DES
	 * ciphertext under the getKey key.
	 */
	private static final String TYPE_E = "type_e";
	private static final String TYPE_I = "type_i";
	private static final String TYPE_K = "type_k";
	private static final String TYPE_N = "type_n";
	private static final String TYPE_PD = "type_pd";
	private static final String TYPE_PN = "type_pn";
	private static final String TYPE_R = "type_r";
	private static final String TYPE_S = "type_s";
	private static final String TYPE_U = "type_u";
	private static final String TYPE_V = "type_v";
	private static final String TYPE_Y = "type_y";
	
	/**
	 * Returned by every check on pass; checkLock tests it with contains because checkLicence can
	 * append a days-remaining notice after it.
	 */
	private static final String SUCCESS = "success";
	/**
	 * getSpecialUserString puts this after every name, and verifyUser splits on it; String.split
	 * drops the resulting trailing empty entry.
	 */
	private static final String SPECIAL_USER_SPLIT_SEPARATOR = "#@@#";
	
	/**
	 * Source of every encrypted setting, and where the type_s status and the type_i and type_r
	 * times are written back.
	 */
	@Autowired
	private GlobalParamService globalParamService;
	/**
	 * Supplies the current time string passed to operate and written as registration time;
	 * timeFormat and validateDate read its first 8 characters as yyyyMMdd.
	 */
	@Autowired
	private KeyDao keyDao;
	
	/**
	 * Enterprise(企业版),Develop(开发版),Lease(独立部署的租赁版),Trial(试用版),Demonstrate(演示版)
	 */ 
	private static final String ENTERPRISE = "Enterprise";// 企业版
	/**
	 * Compared against the decrypted type_v value; checkVersionType rejects anything other than
	 * these three and ENTERPRISE.
	 */
	private static final String DEVELOP = "Develop";// 开发版
	private static final String LEASE = "Lease";// 独立部署的租赁版
	private static final String DEMONSTRATE = "Demonstrate";// 演示版
	
	/**
	 * Server token PID from type_pd; callers read its first 8 characters, so it must be at least 8
	 * long.
	 */
	private String getMainPid(){
		return decrypt(globalParamService.getGlobalParamFromCache(TYPE_PD)); 
	}
	/**
	 * Server token PIN from type_pn; callers read its first 16 characters, so it must be at least
	 * 16 long.
	 */
	private String getMainPin(){
		return decrypt(globalParamService.getGlobalParamFromCache(TYPE_PN)); 
	}
	
	/**
	 * The session survives only if checkLock has already passed and stored its marker; any other
	 * session is invalidated.
	 */
	public void checkSession(HttpServletRequest request){
		HttpSession session = request.getSession();
		if(!"xxx".equals(session.getAttribute("myKey")))
			session.invalidate();
	}
	
	/**
	 * 获取解密key
	 * @return key
	 */
	private String getKey(){
		// Two-stage key: type_k is decrypted under DEFAULT_DECRYPT_KEY, and the result is the key
		// for all other parameters.
		return new Des(DEFAULT_DECRYPT_KEY).decrypt(globalParamService.getGlobalParamFromCache(TYPE_K));
	}

	/**
	 * Returns null when Des cannot decrypt, after printing a message; the caller receives that
	 * null unchanged.
	 */
	public String decrypt(String code) {
		String result = new Des(getKey()).decrypt(code);
		if(result == null)
			System.out.println("decrypt失败，key或code不正确");
		return result;
	}
	
	/**
	 * Uses the same key as decrypt, so values written back through updateGlobalParam round-trip
	 * through decrypt.
	 */
	private String encrypt(String data){
		return new Des(getKey()).encrypt(data);
	}
	
	
	/**
	 * Returns the first failing message, or the licence result. Enterprise runs both token checks,
	 * Lease only the client one, Develop only the server one, and Demonstrate neither; the licence
	 * check always runs. Users for whom verifyUser returns false skip both token checks.
	 */
	public String checkLock(UsbKey usbKey,HttpServletRequest request) {
		
		String randomData = (String) request.getSession().getAttribute("randomData");
		
		// 读取版本信息
		String versionType = decrypt(globalParamService.getGlobalParamFromCache(TYPE_V));
		// true means invalid, which includes a null result from a failed decrypt.
		if (checkVersionType(versionType))
			return "数据库版本信息不正确！";
		
		// 企业版及独立部署的租赁版都处理客户端加密锁数据
		if ((ENTERPRISE.equals(versionType) || LEASE.equals(versionType))
				&& verifyUser(request.getParameter("loginName"))) {
			// randomData is the challenge held in the session; the client must have signed this
			// same value.
			String resultStr = checkSubLock(usbKey, randomData);
			if (!SUCCESS.equals(resultStr))
				return resultStr;
		}

		// 开发版和企业版需要验证服务器端加密锁信息
		if ((ENTERPRISE.equals(versionType) || DEVELOP.equals(versionType))
				&& verifyUser(request.getParameter("loginName"))) {
			// Also performs first-time registration or validity-period checking through operate.
			String resultStr = checkMainLock(usbKey, versionType);
			if (!SUCCESS.equals(resultStr))
				return resultStr;
		}

		// 执行授权文件校验操作
		String resultStr = checkLicence(request.getSession().getServletContext().getRealPath(""));
		
		// 当两把锁都检测通过后，在session里加入一个标记，用于跳过项目中的锁验证
		if(resultStr.contains(SUCCESS))
			request.getSession().setAttribute("myKey", "xxx");
		
		// May be exactly SUCCESS, SUCCESS followed by a days-remaining notice, or an error
		// message; the session marker is set only in the first two cases.
		return resultStr;
	}
	
	/**
	 * Returns true for an unusable edition, so callers treat true as failure.
	 */
	private boolean checkVersionType(String versionType) {
		if (versionType == null
				|| (!(versionType.equals(ENTERPRISE) || versionType.equals(DEVELOP)
				|| versionType.equals(DEMONSTRATE) || versionType.equals(LEASE))))
			return true;
		return false;
	}

	/**
	 * A null challenge returns an empty string, which is not SUCCESS, so checkLock stops with an
	 * empty message. Any exception on the way, such as a null decrypt result, becomes the
	 * incorrect-client message.
	 */
	private String checkSubLock(UsbKey usbKey, String randomData) {
		if (randomData == null)
			return "";
		// userId3 and userId4 are joined, cut at the first $ and decrypted to give the HMAC key.
		String orient = decrypt(getEffectCode(usbKey.getUserId3()
				+ usbKey.getUserId4()));
		try {
			byte[] key = orient.getBytes();
			HMAC_MD5 hm = new HMAC_MD5(key);
			hm.addData(randomData.getBytes());
			hm.sign();
			String serverDigest = hm.toString();
			// Compared as strings, so the client must produce the digest in the same text form as
			// HMAC_MD5.toString.
			if (usbKey.getClientDigest().equals(serverDigest))
				return SUCCESS;
			else
				return "客户端加密锁信息不正确！";
		} catch (Exception e) {
			return "客户端加密锁信息不正确！";
		}
	}

	/**
	 * The seed comes from the joined storage segments 3 and 4. The token's HMAC of those 50 seed
	 * bytes must equal the one computed in software, or the check fails. After that, operate
	 * handles registration and dates.
	 */
	private String checkMainLock(UsbKey usbKey, String versionType) {
		IET99 ET99;
		ET99 = new CET99();
		byte[] TokenKey = new byte[32];
		byte[] TokenDigest = new byte[16];
		byte[] SoftDigest = new byte[16];
		byte[] bSeed = new byte[50];
		int[] tokenCount = new int[1]; // 加密锁的数量信息
		byte[] pid = new byte[8]; // 读取加密锁时使用的PID
		byte[] userPin = new byte[16]; // 读取加密锁时使用的PIN
		char[] charPid = new char[8];
		char[] charPin = new char[16];
		byte[] tText = new byte[64];

		// 开发版的情况直接读取PID、PIN
		if (DEVELOP.equals(versionType)) {
			usbKey.setUserId1(getMainPid());
			usbKey.setUserId2(getMainPin());
		}
		// On a failed read the string is "0,message", so index 1 is the message to show.
		String[] codeArray = readLockStoreArea(usbKey.getUserId1(), usbKey.getUserId2()).split(",");
		if ("0".equals(codeArray[0]))
			return codeArray[1];
		// The decrypted seed must be at least 50 characters long, or charAt throws; the exception
		// is not caught here.
		String Seed = decrypt(getEffectCode(codeArray[3]));
		// Each char is cast to byte, keeping only its low 8 bits.
		for (int j = 0; j < bSeed.length; j++) {
			bSeed[j] = (byte) Seed.charAt(j);
		}

		// 读取加密锁PID信息
		for (int i = 0; i < 8; i++) {
			// Unlike readLockStoreArea, the ids are not cut at $ here; the first 8 characters must
			// already be the PID.
			charPid[i] = usbKey.getUserId1().charAt(i);
			pid[i] = (byte) charPid[i];
		}

		// 读取加密锁PIN信息
		for (int j = 0; j < 16; j++) {
			// The first 16 characters of userId2 form the PIN.
			charPin[j] = usbKey.getUserId2().charAt(j);
			userPin[j] = (byte) charPin[j];
		}

		// 校验USB加密锁ET99
		try {

			try {
				// Each token step has its own catch, so the returned message names the step that
				// failed.
				ET99.FindToken(pid, tokenCount);
			} catch (Exception e) {
				return "请插入服务器端加密锁！";
			}

			// 不同PID的加密锁的数量
			if (tokenCount[0] == 0) {

			}

			try {
				// Opens token index 1 among those matching pid.
				ET99.OpenToken(pid, 1);
			} catch (Exception e) {
				return "服务器端加密锁PID信息不正确！";
			}

			try {
				// Verify(0, ...) checks the user PIN; reads below depend on this step succeeding.
				ET99.Verify(0, userPin);
			} catch (Exception e) {
				return "服务器端加密锁PIN信息不正确！";
			}
			ET99.Read(0, 16, tText);

			// SoftDigest is computed in software over the 50 seed bytes, which also serve as key
			// material. TokenDigest is the token's own HMAC of the same 50 bytes.
			ET99.SoftMD5HMAC(bSeed, 50, bSeed, 50, TokenKey, SoftDigest);
			ET99.MD5HMAC(1, bSeed, 50, TokenDigest);

			// 根据MD5HMAC的验证方法，比较结果之间是否一致
			for (int k = 0; k < 16; k++) {
				// All 16 bytes must match; the first difference returns failure.
				if (TokenDigest[k] != SoftDigest[k]) {
					return "服务器端加密锁信息不正确！";
				}
			}
			ET99.CloseToken();

		} catch (RTException e) {
			ET99.CloseToken();
		}

		// operate reads the storage area again itself rather than reusing codeArray.
		String result = operate(usbKey,versionType,keyDao.getCurrentTime());
		if (!result.equals(SUCCESS))
			return result;
		return SUCCESS;
	}
	
	/**
	 * 执行授权校验操作
	 * 
	 * @param contextPath
	 * @return verifyMessage 授权校验校验返回信息
	 */
	private String checkLicence(String contextPath) {
		// Rejects a clock earlier than the last recorded time (type_r) and computes whole days
		// left until type_e. Once that date is reached it deletes the deployed directory tree. If
		// fewer days remain than type_y, it returns a warning that still starts with success.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		long days;
		Date now = new Date();
		try {
			// type_r holds yyyyMMdd… and is reformatted before parsing; it is compared with the
			// current moment, time of day included.
			if (now.before(simpleDateFormat.parse(timeFormat(decrypt(globalParamService.getGlobalParamFromCache(TYPE_R)))))) {
				return "系统时间不正确！";
			}
			// type_e is already yyyy-MM-dd, the form main encrypts it in, and parses to midnight
			// at the start of that day.
			Date deadLine = simpleDateFormat.parse(decrypt(globalParamService.getGlobalParamFromCache(TYPE_E)));
			// Integer division truncates. A deadline 6 hours away gives days = 0, and the notice
			// shows days + 1 = 1.
			days = (deadLine.getTime() - now.getTime()) / (1000 * 60 * 60 * 24);
			// Any moment after midnight starting the deadline day counts as expired, so the
			// deadline day itself is not usable.
			if (now.after(deadLine)) {
				// contextPath is the servlet context's real path, so the whole deployed
				// application is removed.
				deleteDir(new File(contextPath));
				return "系统已过使用期，请与管理员联系！";
			}
		} catch (Exception e) {
			// Parse errors, null decrypt results and errors thrown while deleting all end in the
			// certificate-read message.
			e.printStackTrace();
			return "证书读取失败，请联系管理员！";
		}

		// 判断是否给出还剩余的使用时间的提示信息
		if (days < Integer.parseInt(decrypt(globalParamService.getGlobalParamFromCache(TYPE_Y)))) {
			// Starts with success so checkLock's contains test passes. With days = 4 and type_y =
			// 15, the notice shows 5 days.
			return "success距离系统使用到期还有" + (days + 1) + "天";
		}
		return SUCCESS;
	}

	/**
	 * 当出现多个有效数据时，截取有效位数
	 * 
	 * @param code
	 * @return String
	 */
	private String getEffectCode(String code) {
		// Cuts $ padding. "AB$$" gives "AB"; a string with no $, or one starting with $, is
		// returned unchanged.
		int index = code.indexOf("$");
		if (index > 0) {
			return code.substring(0, code.indexOf("$"));
		}
		return code;
	}

	/**
	 * 读取加密锁存储区的信息
	 * @param chPid 加密锁pid
	 * @param chPin 加密锁pin
	 * @return String 用逗号分隔出五部分：是否读锁成功(成功为1，失败为0),
	 * 		 其后为存储区各段信息，第三、四段拼接后截取有效信息；失败时第二部分为错误提示
	 */
	private String readLockStoreArea(String chPid,String chPin){
		
		// Storage is read as five 60-byte segments, and the result is joined with commas.
		IET99 ET99 = new CET99();
		byte[] tText1 = new byte[64];
		byte[] tText2 = new byte[64];
		byte[] tText3 = new byte[64];
		byte[] tText4 = new byte[64];
		byte[] tText5 = new byte[64];
		int[] tokenCount = new int[1]; // 加密锁的数量信息
		byte[] pid = new byte[8]; // 读取加密锁时使用的PID
		byte[] userPin = new byte[16]; // 读取加密锁时使用的PIN
		char[] charPid = new char[8];
		char[] charPin = new char[16];
	
		
		// 读取加密锁PID信息
		for (int i = 0; i < 8; i++) {
			// pid is cut at the first $ before indexing, and at least 8 characters must remain.
			charPid[i] = getEffectCode(chPid).charAt(i);
			pid[i] = (byte) charPid[i];
		}

		// 读取加密锁PIN信息
		for (int j = 0; j < 16; j++) {
			// At least 16 characters must remain after cutting at $.
			charPin[j] = getEffectCode(chPin).charAt(j);
			userPin[j] = (byte) charPin[j];
		}

		// 取得存储区里的信息
		String message = null;
		try {

			
			try {
				ET99.FindToken(pid, tokenCount);
			} catch (Exception e) {
				message = "0,"+"请插入服务器端加密锁！";
				return message;
			}

			try {
				ET99.OpenToken(pid, 1);
			} catch (Exception e) {
				message = "0,"+"服务器端加密锁PID信息不正确！";
				return message;
			}

			try {
				ET99.Verify(0, userPin);
			} catch (Exception e) {
				message = "0,"+"服务器端加密锁PIN信息不正确！";
				return message;
			}

			// Segments start at 0, 60, 120, 180 and 240; trim removes trailing NUL and space
			// padding.
			ET99.Read(0, 60, tText1);
			message = new String(tText1).trim();
			ET99.Read(60, 60, tText2);
			String message1 = new String(tText2).trim();
			ET99.Read(120, 60, tText3);
			String message2 = new String(tText3).trim();
			ET99.Read(180, 60, tText4);
			String message3 = new String(tText4).trim();
			ET99.Read(240, 60, tText5);
			String message4 = new String(tText5).trim();
			// Segments 3 and 4 are joined before cutting at $, so one value can span up to 120
			// bytes. Callers split on commas, so segment contents must contain none.
			message =  "1,"+message+","+message1+","+getEffectCode(message2+message3)+","+message4;
			ET99.CloseToken();
			return message;
			
		} catch (RTException e) {
			ET99.CloseToken();
			message = "0,"+"服务器端加密锁信息出错！";
			return message;
		}
	}
	
	
	/**
	 * Checks the storage string: field 1 must decrypt to the edition, field 2 holds the
	 * registration time, and field 3 carries the flags. The outcome goes to type_s. It is called
	 * only from checkMainLock, so versionType is Enterprise or Develop here.
	 */
	private String operate(UsbKey usbKey, String versionType, String currentTime) {
		String code = "";
		String dateCommenced = "";
		String recenttime = decrypt(globalParamService.getGlobalParamFromCache(TYPE_R));

		// 根据版本类型读取加密锁信息
		if (ENTERPRISE.equals(versionType)) {
			// Enterprise reads the token named by the client-supplied ids.
			code = readLockStoreArea(usbKey.getUserId1(), usbKey.getUserId2());
		} else if (DEVELOP.equals(versionType)) {
			// Develop reads the token named by the stored server PID and PIN.
			code = readLockStoreArea(getMainPid(), getMainPin());
		} else if (versionType.equals("Trial")) {
			// Builds a string in the readLockStoreArea form from cached values; the fixed field 3
			// ends in $ padding, which getEffectCode cuts.
			String data1 = globalParamService.getGlobalParamFromCache(TYPE_V);
			// 读取首次注册时间
			String data2 = globalParamService.getGlobalParamFromCache(TYPE_I);

			// 默认的seed信息
			String data3 = "84631221F1499683718177281E10C97FDDAFE672F92FCEBCAEE68A6F6C14";
			String data4 = "22B8A4B6908F87C646376BD3BED17AA2510C70D6652F565361D4$$$$$$$$";
			code = "1," + data1 + "," + data2 + "," + data3 + data4 + ",0";
		}
		
		String[] codeArray = code.split(",");
		// A failed read stores its message in type_s but still returns SUCCESS.
		if ("0".equals(codeArray[0])) {
			globalParamService.updateGlobalParamAndRefresh(new GlobalParam(TYPE_S,codeArray[1]));
			return SUCCESS;
		}
		// Every field is cut at $ and decrypted with the current key.
		String lock1 = decrypt(getEffectCode(codeArray[1]));
		String lock2 = decrypt(getEffectCode(codeArray[2]));
		String lock3 = decrypt(getEffectCode(codeArray[3]));
		String register = decrypt(getEffectCode(codeArray[4]));

		// The token must carry the same edition string as type_v.
		if (!versionType.equals(lock1)) {
			String result = "服务器端加密锁不正确！";
			globalParamService.updateGlobalParamAndRefresh(new GlobalParam(TYPE_S, result));
			return result;
		}

		// 读取是否多次注册信息
		String reRegFlag = lock3.substring(7, 8);

		// 读取加密锁类型标记
		String lockFlag = lock3.substring(35, 36);
		// lock3 must be at least 36 characters long; flag B fails the check.
		if ("B".equals(lockFlag)) {
			String result = "请插入服务器端加密锁！";
			globalParamService.updateGlobalParamAndRefresh(new GlobalParam(TYPE_S, result));
			return result;
		}

		// 注册信息是"FFFFFFFFFFFFFF"：尚未注册，写入注册时间
		if ("FFFFFFFFFFFFFF".equals(lock2)) {
			// Unregistered: the current time is written to the token first. Only if that succeeds
			// are type_i, type_r and type_s updated, and the cache reloaded once through
			// initDictGlobalParam.
			String resultStr = modifyMode(currentTime);
			if(!resultStr.equals(SUCCESS)){
				globalParamService.updateGlobalParamAndRefresh(new GlobalParam(TYPE_S,resultStr));
				return resultStr;
			}
			
			// Both registration and recent time start at currentTime, encrypted.
			globalParamService.updateGlobalParam(new GlobalParam(TYPE_I,encrypt(currentTime)));
			globalParamService.updateGlobalParam(new GlobalParam(TYPE_R,encrypt(currentTime)));
			globalParamService.updateGlobalParam(new GlobalParam(TYPE_S,SUCCESS));
			
			globalParamService.initDictGlobalParam();
			return SUCCESS;
		}

		// 注册信息不是"FFFFFFFFFFFFFF"：验证时间是否到期
		if (!"FFFFFFFFFFFFFF".equals(lock2)) {
			// The first 8 characters are the yyyyMMdd registration day.
			dateCommenced = lock2.substring(0, 8);
			// 验证第7位的授权文件的有效期
			char periodOfValidityFlag = lock3.charAt(6);
			boolean validateFlag = validateDate(dateCommenced, recenttime, periodOfValidityFlag);
			if (validateFlag) {
				// Moving type_r forward makes checkLicence reject any later clock set earlier than
				// this moment.
				globalParamService.updateGlobalParam(new GlobalParam(TYPE_R, encrypt(currentTime)));

				globalParamService.updateGlobalParam(new GlobalParam(TYPE_S, SUCCESS));
				return SUCCESS;
			} else {
				String result = "系统已过使用期，请与管理员联系！";
				globalParamService.updateGlobalParamAndRefresh(new GlobalParam(TYPE_S, result));
				return result;
			}
		}
		String result = "加密锁信息异常，请联系管理员！";
		globalParamService.updateGlobalParamAndRefresh(new GlobalParam(TYPE_S, result));
		return result;

	}
	
	/**
	 * 日期校验方法
	 * 
	 * @param begin 加密时写入的开始日期
	 * @param recentTime 上次更新时间
	 * @param periodOfValidityFlag 授权文件的有效期代号
	 * @return boolean 有效期校验结果
	 */
	private boolean validateDate(String begin,String recentTime, char periodOfValidityFlag) {
		/**
		 * period 授权文件的有效期期限（自加密时间起） periodOfValidityFlag
		 * 授权文件的有效期标记（存储区域）
		 */
		String period = "";
		// Expiry is begin plus the flag's number of days. Today must fall from recentTime through
		// expiry, both days inclusive; an unknown flag fails.
		begin = timeFormat(begin);
		recentTime = timeFormat(recentTime);
		switch (periodOfValidityFlag) {
		case 'A':
			period = "60";
			break;// 2个月
		case 'B':
			period = "90";
			break;// 3个月
		case 'C':
			period = "1830";
			break;// 5年
		case 'D':
			period = "3650";
			break;// 10年
		case 'E':
			period = "730";
			break;// 2年
		case 'F':
			period = "1460";
			break;// 4年
		default:
			return false; // 异常出错
		}

		/**
		 * currentTime 系统当前时间 date 根据加密锁得出的结束日期 关于日期的比较
		 * 注意：一定要取相同格式的时间进行比较才有意义
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		// Formatting and reparsing drops the time of day, so all comparisons are by calendar day.
		String currentTime = sdf.format(new Date());
		Date beginDate = null;
		Date regeditDate = null;
		try {
			beginDate = sdf.parse(begin);
			regeditDate = sdf.parse(recentTime);
		} catch (ParseException e ) {
			e.printStackTrace();
		}
		// With flag B, expiry is the begin day plus 90 days.
		String expireTime = sdf.format(this.getDateAfter(beginDate,Integer.parseInt(period)));

		Date currentDate = null; 
		Date expireDate = null;
		try {
			currentDate = sdf.parse(currentTime);
			expireDate = sdf.parse(expireTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// Passing on the expiry day or on the recent day itself is allowed, because only strictly
		// after or strictly before fails.
		if (currentDate == null || currentDate.after(expireDate) || currentDate.before(regeditDate)) {
			return false;
		} else
			return true;
	}

	/**
	 * 根据有效期算出到期时间
	 * 
	 * @param date Date
	 * @param day int
	 * @return Date
	 */
	private Date getDateAfter(Date date, int day) {
		// Calendar rolls day overflow into later months. The 28th of a 30-day month plus 5 gives
		// the 3rd of the next month.
		Calendar now = Calendar.getInstance();
		now.setTime(date);
		now.set(Calendar.DATE, now.get(Calendar.DATE) + day);
		return now.getTime();
	}

	/**
	 * 日期转换
	 * 
	 * @param date String 20120518 -> 2012-05-18
	 * @return String
	 */
	private String timeFormat(String date) {
		// Keeps only the first 8 characters, so a yyyyMMddHHmmss value becomes yyyy-MM-dd; input
		// shorter than 8 characters throws.
		if (date == null)
			return null;
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-"+ date.substring(6, 8);
	}

	/**
	 * Writes the encrypted registration time into the server token's 60-byte segment at offset 60,
	 * the same segment operate reads as lock2.
	 */
	private String modifyMode(String currentTime) {
		String message = SUCCESS;
		IET99 ET99;
		ET99 = new CET99();
		int[] tokenCount = new int[1]; // 加密锁的数量信息
		byte[] pid = new byte[8]; // 读取加密锁时使用的PID
		byte[] userPin = new byte[16]; // 读取加密锁时使用的PIN
		char[] charPid = new char[8];
		char[] charPin = new char[16];

		// 读取加密锁PID信息
		for (int i = 0; i < 8; i++) {
			charPid[i] = getMainPid().charAt(i);
			pid[i] = (byte) charPid[i];
		}

		// 读取加密锁PIN信息
		for (int j = 0; j < 16; j++) {
			charPin[j] = getMainPin().charAt(j);
			userPin[j] = (byte) charPin[j];
		}

		// 向USB加密锁ET99写入注册时间
		try {
			try {
				ET99.FindToken(pid, tokenCount);
			} catch (Exception e) {
				return "请插入服务器端加密锁！";
			}

			try {
				ET99.OpenToken(pid, 1);
			} catch (Exception e) {
				return message = "服务器端加密锁PID信息不正确";
			}

			try {
				ET99.Verify(0, userPin);
			} catch (Exception e) {
				return message = "服务器端加密锁PIN信息不正确";

			}
			// Padded with $ so the read side's getEffectCode recovers the exact ciphertext.
			byte[] byteData = getEncryptCode(encrypt(currentTime)).getBytes();
			ET99.Write(60, 60, byteData);
		} catch (RTException e) {
			ET99.CloseToken();
			message = "服务器端加密锁信息出错";
			return message;
		}
		return message;
	}
	
	/**
	 * 不够位数的部分用$进行补位
	 * <code>getEncryptCode</code>
	 * @param code
	 * @return String
	 */
	private String getEncryptCode(String code){
		// A 48-character ciphertext gets 12 $ signs; 60 or more characters are left unchanged.
		int index = code.length();
		if(index<60){
			for(int i = 0;i<60-index;i++){
				code += "$";
			}
		}
		return code;
	}
	
	/**
	 * 递归删除部署项目
	 * <code>deleteDir</code>
	 * 在结束使用期删除项目的时候进行递归删除
	 * @param file
	 * @throws Exception
	 */
	private void deleteDir(File file) throws Exception{  
		// Children are deleted first, so the directory is empty when its own delete runs; delete
		// results are not checked.
		if(file.isDirectory()) {  
			File[] files = file.listFiles();  
				for(File temp : files) {  
					deleteDir(temp);  
				} 
				file.delete(); 
	      } else {  
	          file.delete();
	      }  
	 }

	 /**
	  * 判断用户是否需要进行加密锁校验，特殊用户返回false
	  * <code>verifyUser</code>
	  * @param loginName
	  * @return
	  */
	public boolean verifyUser(String loginName) {
		// loginName must be non-null, because equals is called on it. This fixed name skips token
		// checks, like the names listed in type_u.
		if (loginName.equals("devadmin")) {
			return false;
		}

		// 用户解密
		String specialUser = decrypt(globalParamService.getGlobalParamFromCache(TYPE_U));
		// The decrypted type_u is split into the names exempt from token checks.
		String [] specialUsers =  specialUser.split(SPECIAL_USER_SPLIT_SEPARATOR);
		for (String str: specialUsers) {
			if (loginName.equals(str))
				return false;
		}
		return true;
	}
	
	/**
	 * 生成用户字符串
	 * <code>getSpecialUserString</code>
	 * @param specialUsers
	 * @return
	 */
	private static String getSpecialUserString (String [] specialUsers) {
		// Each name is followed by the separator, including the last one.
		String specialUserString = "";
		for (String str: specialUsers) {
			specialUserString += str + SPECIAL_USER_SPLIT_SEPARATOR;
		}
		return specialUserString;
	}

	
	/**
	 * 生成脚本方法，非服务方法<br/>
	 * 每次修改都要更改这个方法内部的参数
	 * 	依次分别是<br/>
	 * 		加密锁钥匙<br/>
	 * 		服务器端pid<br/>
	 * 		服务器端pin<br/>
	 * 		客户端pid　<br/>
	 * 		客户端pin (暂无用处)<br/>
	 * 		当前的版本号(版本类型)<br/>
	 * 		需要指定的用户的string<br/>
	 * 		锁到期前提前提醒的天数	<br/>
	 * 		锁的到期日期	<br/>
	 * <code>main</code>
	 * @param args
	 */
	public static void main(String[] args) {
		// Prints SQL for dict_globalparam. type_k stores key encrypted under DEFAULT_DECRYPT_KEY
		// and every other row is encrypted under key, so all rows must be generated together.
		String key = "<DES_KEY>";
		String mainPid = "<MAIN_PID>";
		String mainPin = "<MAIN_PIN>";
		String clientPid = "";
		String clientPin = "";
		String versionType = ENTERPRISE;
		String specialUser = getSpecialUserString(new String [] {
			
		});
		String remindDays = "15";
		String expireDate = "2014-12-31";
		
		try {

			// New installs delete the rows and then insert them; the UPDATE block further down is
			// for existing databases.
			System.out.println("DELETE FROM dict_globalparam  WHERE param_name IN ('type_d','type_e','type_i','type_k','type_n','type_pd','type_pn','type_r','type_s','type_u','type_v','type_y');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_d','"
							+ new Des(key).encrypt(clientPid) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_e','"
							+ new Des(key).encrypt(expireDate) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_i','"
							+ new Des(key).encrypt("20120811000001") + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_k','"
							+ new Des(DEFAULT_DECRYPT_KEY).encrypt(key) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_n','"
							+ new Des(key).encrypt(clientPin) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_pd','"
							+ new Des(key).encrypt(mainPid) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_pn','"
							+ new Des(key).encrypt(mainPin) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_r','"
							+ new Des(key).encrypt("20120811000001") + "');");
			
			// type_s is stored as plain text, matching how operate writes status messages.
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_s','success');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_u','"
							+ new Des(key).encrypt(specialUser) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_v','"
							+ new Des(key).encrypt(versionType) + "');");
			
			System.out.println("INSERT INTO dict_globalparam (param_name,param_value) VALUES ('type_y','"
							+ new Des(key).encrypt(remindDays) + "');");
			
			// The UPDATE statements repeat the same values as the INSERT statements.
			System.out.println("以上为新客户的脚本，以下是对已上线客户进行设置");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(clientPid) + "' WHERE param_name='" + TYPE_D+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(expireDate) + "' WHERE param_name='" + TYPE_E+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt("20120811000001") + "' WHERE param_name='" + TYPE_I+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(DEFAULT_DECRYPT_KEY).encrypt(key) + "' WHERE param_name='" + TYPE_K+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(clientPin) + "' WHERE param_name='" + TYPE_N+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(mainPid) + "' WHERE param_name='" + TYPE_PD+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(mainPin) + "' WHERE param_name='" + TYPE_PN+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt("20120811000001") + "' WHERE param_name='" + TYPE_R+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = 'success' WHERE param_name='" + TYPE_S+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(specialUser) + "' WHERE param_name='" + TYPE_U+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(versionType) + "' WHERE param_name='" + TYPE_V+ "';");
			
			System.out.println("UPDATE dict_globalparam SET param_value = '"
					+ new Des(key).encrypt(remindDays) + "' WHERE param_name='" + TYPE_Y+ "';");
			
			{
				// Decrypts a fixed hex string under key and prints the result.
				System.out.println(new Des(key).decrypt("0b6e8d8c06a61880f341294cf997ff75"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

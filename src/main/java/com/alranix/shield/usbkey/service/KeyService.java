package com.alranix.shield.usbkey.service;

import com.alranix.shield.usbkey.model.UsbKey;

import javax.servlet.http.HttpServletRequest;

public interface KeyService {
    
    /**
     * 检查是否不空闲，如果空闲，则清空session中的全部内容，如果不空闲，则执行退出操作
     * @param request HttpServletRequest
     */
    void checkSession(HttpServletRequest request);
    
    /**
     * 数据库是否留有key，对相关数值进行解码
     * @param code 密文
     * @return 明文
     */
    String decrypt(String code);
    
    /**
     * 修改key表中的数值
     * @param usbKey usb实体
     * @param request HttpServletRequest
     * @return 成功或失败信息
     */
    String checkLock(UsbKey usbKey, HttpServletRequest request);
    
    /**
     * Unlike checkSession and checkLock, takes only the username, so it can be called without an
     * HttpServletRequest.
     */
    boolean verifyUser(String username);
}

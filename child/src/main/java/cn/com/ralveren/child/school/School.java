/*
 * Declares everything the app asks of a school configuration: identity, server roots, two
 * home-page module lists, logos, the anonymous entry module, external addresses, and feature or
 * visibility switches. The implementations here answer from constants or from fields filled at
 * construction, so repeated calls return the same values.
 */
package cn.com.ralveren.child.school;

import java.util.List;

/**
 * Every method is abstract with no default, so a new school must answer all of them;
 * OfficialSchool covers only the three server-root methods.
 */
public interface School {

	/** 机构编码 */
	String getCode();

	/** 机构名称 */
	String getName();

	/** 服务根地址 */
	String getUrl();

	/** REST服务URL地址 */
	String getRestUrl();

	/** 文件服务URL地址 */
	String getFileUrl();

	/** 首页模块0列表 */
	List<SchoolModule> getModule0List();

	/** 首页模块1列表 */
	List<SchoolModule> getModule1List();

	/** 用户名是否可更改 */
	boolean isUsernameChangeable();

	/** 网站地址 */
	String getWebsiteUrl();

	/** 首页徽标图ID */
	int getIndexLogoId();

	/** 登录徽标图ID */
	int getLoginLogoId();

	/** 匿名时，首先进入的是哪一个内置模块 */
	int getAnonymousFragmentId();

	/** 是否启用推送 */
	boolean isPushAvailable();

	/** 是否开启选修课功能 */
	boolean isElectiveAvailable();

	/** 是否开启留言功能 */
	boolean isMessageAvailable();

	/** 是否开启留言功能老师端 */
	boolean isMessageTeacherAvailable();

	/** 是否开启留言功能家长端 */
	boolean isMessageParentsAvailable();

	/** 安装二维码图片地址 */
	String getInstallUrl();

	/** 服务协议地址 */
	String getAgreementUrl();

	/** 版权申明地址 */
	String getCopyrightUrl();

	// 启用 or 禁用
	/** 版权申明是否显示 */
	boolean isCopyrightVisible();

	/** 服务协议是否显示 */
	boolean isAgreementVisible();

	/** 是否显示登录徽标图 */
	boolean isLoginLogoVisible();

	/** 是否显示首页徽标图 */
	boolean isIndexLogoVisible();

	/** 移动互联网是否显示 */
	boolean isMobileVisible();

	/** 移动互联网老师端是否显示 */
	boolean isMobileTeacherVisible();

	/** 移动互联网家长端是否显示 */
	boolean isMobileParentsVisible();
}

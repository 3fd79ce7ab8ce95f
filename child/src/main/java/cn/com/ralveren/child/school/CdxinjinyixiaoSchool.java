/*
 * Configures a second school with the same shape as the other OfficialSchool subclasses, but its
 * group-0 menu includes a website entry and its group-1 menu ends with a space download entry.
 * Both lists are filled once per object by the initializer and returned directly. Code-based
 * addresses call getCode() each time, which lets CdxinjinyixiaodemoSchool inherit everything here
 * and still get its own paths.
 */
package cn.com.ralveren.child.school;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.broadcast.BroadcastFragment;
import cn.com.ralveren.child.module.classmate.ClassmateFragment;
import cn.com.ralveren.child.module.course.CourseFragment;
import cn.com.ralveren.child.module.download.DownloadFragment;
import cn.com.ralveren.child.module.news.News0Fragment;
import cn.com.ralveren.child.module.news.News1Fragment;
import cn.com.ralveren.child.module.news.News2Fragment;
import cn.com.ralveren.child.module.news.News3Fragment;
import cn.com.ralveren.child.module.notice.NoticeFragment;
import cn.com.ralveren.child.module.star.StarFragment;
import cn.com.ralveren.child.module.weibo.WeiboFragment;

import java.util.ArrayList;
import java.util.List;

public class CdxinjinyixiaoSchool extends OfficialSchool {

	/**
	 * Group-0 home modules in display order, returned as-is by getModule0List.
	 */
	private List<SchoolModule> module0List = new ArrayList<SchoolModule>();

	private List<SchoolModule> module1List = new ArrayList<SchoolModule>();

	{
		// Fills both lists during construction; the order of the adds here is the display order.
		module0List.add(new SchoolModule(R.drawable.icon_news0, R.string.news0, new News0Fragment()));
		// Uses the SchoolModule constructor that takes a String where the other entries take a
		// fragment, passing the website address. Because this runs during construction, a subclass
		// override of getWebsiteUrl would run before that subclass's own instance fields are set,
		// so such an override must not depend on them.
		module0List.add(new SchoolModule(R.drawable.icon_website, R.string.cook, getWebsiteUrl()));
		module0List.add(new SchoolModule(R.drawable.icon_news2, R.string.news2, new News2Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_news1, R.string.news1, new News1Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_news3, R.string.news3, new News3Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_notice, R.string.notice, new NoticeFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_broadcast, R.string.broadcast, new BroadcastFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_weibo, R.string.weibo, new WeiboFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_classmate, R.string.classmate, new ClassmateFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_course, R.string.course, new CourseFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_star, R.string.star, new StarFragment()));
		// The last group-1 entry passes R.string.space both as its label and to DownloadFragment.
		module1List.add(new SchoolModule(R.drawable.icon_space, R.string.space, new DownloadFragment(R.string.space)));
	}

	@Override
	public String getCode() {
		return "47";
	}

	@Override
	public String getName() {
		return "青松学校";
	}

	@Override
	public List<SchoolModule> getModule0List() {
		return module0List;
	}

	@Override
	public List<SchoolModule> getModule1List() {
		return module1List;
	}

	@Override
	public boolean isElectiveAvailable() {
		return false;
	}

	@Override
	public boolean isMessageAvailable() {
		return true;
	}

	@Override
	public boolean isMobileVisible() {
		return true;
	}

	@Override
	public int getAnonymousFragmentId() {
		// The anonymous entry module is picked by label id; R.string.news1 is the label of the
		// fourth entry of module0List.
		return R.string.news1;
	}

	@Override
	public boolean isUsernameChangeable() {
		return false;
	}

	@Override
	public String getCopyrightUrl() {
		return MainActivity.URL + "/school/" + getCode() + "/copyright.html";
	}

	@Override
	public String getAgreementUrl() {
		return MainActivity.URL + "/school/" + getCode() + "/agreement.html";
	}

	@Override
	public String getInstallUrl() {
		return MainActivity.URL + "/school/" + getCode() + "/install_qrcode.png";
	}

	@Override
	public String getWebsiteUrl() {
		// Read once during construction to build the website module in module0List, besides
		// serving callers of the School interface.
		return "http://www.school1.example";
	}

	@Override
	public int getIndexLogoId() {
		return R.drawable.cdxinjinyixiao_logo_menu;
	}

	@Override
	public int getLoginLogoId() {
		return R.drawable.cdxinjinyixiao_logo_login;
	}

	@Override
	public boolean isPushAvailable() {
		return true;
	}

	@Override
	public boolean isLoginLogoVisible() {
		return true;
	}

	@Override
	public boolean isIndexLogoVisible() {
		return true;
	}

	@Override
	public boolean isMessageTeacherAvailable() {
		return true;
	}

	@Override
	public boolean isMessageParentsAvailable() {
		return false;
	}

	@Override
	public boolean isAgreementVisible() {
		return false;
	}

	@Override
	public boolean isCopyrightVisible() {
		return false;
	}

	@Override
	public boolean isMobileTeacherVisible() {
		return true;
	}

	@Override
	public boolean isMobileParentsVisible() {
		return false;
	}
}

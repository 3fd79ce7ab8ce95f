package cn.com.ralveren.child.school;

import cn.com.ralveren.child.MainActivity;
import cn.com.ralveren.child.R;
import cn.com.ralveren.child.module.broadcast.BroadcastFragment;
import cn.com.ralveren.child.module.classmate.ClassmateFragment;
import cn.com.ralveren.child.module.cook.CookFragment;
import cn.com.ralveren.child.module.course.CourseFragment;
import cn.com.ralveren.child.module.download.DownloadFragment;
import cn.com.ralveren.child.module.news.News0Fragment;
import cn.com.ralveren.child.module.news.News1Fragment;
import cn.com.ralveren.child.module.news.News2Fragment;
import cn.com.ralveren.child.module.news.News3Fragment;
import cn.com.ralveren.child.module.notice.NoticeFragment;
import cn.com.ralveren.child.module.security.SecurityFragment;
import cn.com.ralveren.child.module.weibo.WeiboFragment;

import java.util.ArrayList;
import java.util.List;

public class DemoSchool extends OfficialSchool {

	/**
	 * Group-0 modules; the insertion order below is the order callers get.
	 */
	private List<SchoolModule> module0List = new ArrayList<SchoolModule>();

	/**
	 * Group-1 modules, filled the same way.
	 */
	private List<SchoolModule> module1List = new ArrayList<SchoolModule>();

	{
		// Runs during construction, so each DemoSchool has its own fragment objects and both lists
		// are full before any getter can be called.
		module0List.add(new SchoolModule(R.drawable.icon_news0, R.string.news0, new News0Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_news3, R.string.news3, new News3Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_news2, R.string.news2, new News2Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_news1, R.string.news1, new News1Fragment()));
		module0List.add(new SchoolModule(R.drawable.icon_cook, R.string.cook, new CookFragment()));
		module0List.add(new SchoolModule(R.drawable.icon_notice, R.string.notice, new NoticeFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_broadcast, R.string.broadcast, new BroadcastFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_weibo, R.string.weibo, new WeiboFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_classmate, R.string.classmate, new ClassmateFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_course, R.string.course, new CourseFragment()));
		module1List.add(new SchoolModule(R.drawable.icon_security, R.string.security, new SecurityFragment()));
		// R.string.space serves as both the module label and the DownloadFragment argument.
		module1List.add(new SchoolModule(R.drawable.icon_space, R.string.space, new DownloadFragment(R.string.space)));
	}

	@Override
	public String getCode() {
		return "21854";
	}

	@Override
	public String getName() {
		return "示例平台";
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
		return true;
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
		// Label id of the first module0List entry, used to pick the anonymous entry module.
		return R.string.news0;
	}

	@Override
	public boolean isUsernameChangeable() {
		return true;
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
		return null;
	}

	@Override
	public int getIndexLogoId() {
		// Reuses the menu logo drawable of CsshangdongSchool; isIndexLogoVisible returns false
		// here, so callers that honor that switch will not show it.
		return R.drawable.csshangdong_logo_menu;
	}

	@Override
	public int getLoginLogoId() {
		return R.drawable.csshangdong_logo_login;
	}

	@Override
	public boolean isPushAvailable() {
		// Among the schools here, this is the only one with push turned off; the others return
		// true.
		return false;
	}

	@Override
	public boolean isLoginLogoVisible() {
		return false;
	}

	@Override
	public boolean isIndexLogoVisible() {
		return false;
	}

	@Override
	public boolean isMessageTeacherAvailable() {
		return true;
	}

	@Override
	public boolean isMessageParentsAvailable() {
		return true;
	}

	@Override
	public boolean isAgreementVisible() {
		return true;
	}

	@Override
	public boolean isCopyrightVisible() {
		return true;
	}

	@Override
	public boolean isMobileTeacherVisible() {
		return true;
	}

	@Override
	public boolean isMobileParentsVisible() {
		return true;
	}
}

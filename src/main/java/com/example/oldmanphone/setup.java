/*
 * Keeps app settings as rows of a setup table keyed by an integer flag, with each value stored as
 * text. The constants below are those flag keys. getsetupinfo reads a value and savesetupinfo
 * inserts or updates it, each passing the create-table statement to DB together with its query.
 */
package com.example.oldmanphone;

import android.database.Cursor;

/**
 * 配置设置
 */
public class setup {

	/**
	 * Each constant is a flag key. The numbers need not be in order, but two keys with the same
	 * value would read and write the same row.
	 */
	public final static int callbookonly=1; //呼入呼出联系人才显示呼叫信息
	public final static int enabledloction=2; //启用位置
	public final static int calldefaultform=3; //通讯录默认页
	public final static int showmode=4; //通讯录显示方式
	public final static int answerCall=5; //是接电话
	public final static int windowstype=6; //窗口样式
	public final static int programebtn=7; //紧急按钮
	public final static int sossmstxt=8; //紧急按钮号码
	public final static int lockscreen=9; //锁屏
	public final static int huanglidate=10; //黄历日期
	public final static int huanglivalue=11; //黄历内容
	public final static int baoshi=12; //报时
	public final static int baoshihour=13; //报时小时
	public final static int windowstype_color =14; //窗口颜色
	public final static int lastruntime =15; //最后运行日期

	public final static int jisuan =16; //计算工具
	public final static int _launcher =17; //设置主页
	public final static int system_launcher =18; //系统主页
	public final static int telselect =19; //电话选择

	public final static int bohaoform =20; //是否显示拨号接面
	public final static int callrecordform =21; //是否显示最近通话
	public final static int _day =22; //过滤短信天数
	public final static int smsLastid =23; //最后短信id

	public final static int _fontsize =24;//字体大小
	public final static int conatctshowtype =25; //通讯录显示方式
	public final static int tishisetup =26; //提示设置

	public final static int adname =27;//广告名称
	public final static int appid =28; //appid
	public final static int postid =29; //广告位id
	public final static int adinittime =30; //广告加载时间
	public final static int agree =31; //是否同意

	public final static int timerformat =32; //时间格式

	public final static int screenbrightness =33; //屏保亮度比率
	public final static int backzoomvalue =34; //后置缩放值
	public final static int frontzoomvalue =35; //前置缩放值

	public final static int ttscontact =36; //联系人语音
	public final static int ttscometel =37; //是否电话到达语音提示
	public final static int showad =38; //是否显示广告

	public final static int minshowadnums =39; //最少广告显示次数
	public final static int showadnums =40; //广告显示次数
	public final static int lastshowadday =41; //最后显示广告日期
	/**
	 * 43 comes before 42 here; only distinct values matter, not their order.
	 */
	public final static int autoresultme =43;
	public final static int ttscometelneedset =42; //来电语音提示是否需要设置


	/**
	 * Returns the empty string when no row has this flag, so a missing setting and an empty one
	 * read the same.
	 */
	public static String getsetupinfo(int flag){
		String txt="";
		DB oDB = new DB();
		String _sql = "create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
		Cursor cr = oDB.db_select(_sql,"select value from setup where flag="+ flag);
		if (cr.getCount() > 0) {
			txt=cr.getString(0);
		}
		cr.close();
		oDB.close();
		return txt;
	}

	/**
	 * Always returns true and writes only when the value changed. For flag 5 with no row, saving
	 * "1" inserts; saving "1" again returns without a write; saving "0" then updates. Since it
	 * inserts only when no row exists, each flag keeps one row.
	 */
	public static boolean savesetupinfo(String txt,int flag){
		DB oDB = new DB();
		String _sql = "create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
		Cursor cr = oDB.db_select(_sql,"select value from setup where flag="+ flag);
		String sql;
		if(cr.getCount()>0){
			if(cr.getString(0).equals(txt)){
				cr.close();
				oDB.close();
				return true;
			}
			sql=" update setup set value=? where flag=?";
		}else{
			sql=" insert into  setup (value,flag) values (?,?)";
		}
		cr.close();
		String[] p3={txt, String.valueOf(flag)};
		oDB.db_cmd(_sql,sql,p3);
		oDB.close();
		return true;
	}
}

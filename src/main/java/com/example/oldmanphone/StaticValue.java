/*
 * Holds app-wide state in static fields behind plain getters and setters: directory paths, version
 * and update strings, counters and flags that other classes set and read. Two methods derive
 * values from saved settings: getwindowscolor picks a background drawable from the colour style,
 * and getfontsize turns the font setting into a clamped even size. Two more return fixed values.
 */
package com.example.oldmanphone;

public class StaticValue {
	 private static String versioncode = "";//服务器版本号;
	 private static String newappversion = "";//服务器版本名称 
	 private static String appversion = "";//当前版本号;
	 private static String updatefilepath = ""; //更新包本地存放路径
	 /**
	  * The directory fields have no initial value, so their getters return null until the matching
	  * setter is called, unlike the string fields set to "".
	  */
	 private static String cachedir; //存放缓存文件文件路径
	 private static String photodir; //存放照片文件文件路径
	 private static String sounddir; //存放铃声文件文件路径
	 private static String autoupdatemessage = "";
	 private static boolean screenoff=false;  //判断屏幕是否已经关闭
	 private static boolean updating=false;  
	 private static int infonums=0;  //记录信箱数量
	 private static int smsnums=0;  //记录短信数量
	 private static boolean scanversioning=false;
	 private static String appicondir; //存放用户app静态文件路径
	 private static String connactdir; //存放用户照片静态文件路径
	 private static boolean changeprogramlist=false; //是否要更新程序列表
	 private static String updatetxt = "";
	 private static int weijiephone=0; //判断当前有没有未解决的紧急电话
	 private static boolean systembusy=false; //系统现在是否忙
	 /**
	  * Starts at 1, not 0, before any setter is called.
	  */
	 private static int windowstypechange=1;  //记录窗口风格是否发生变化
	 
	 //setcachedir
	 public static void setcachedir(String cdir){ cachedir = cdir; }
	 public static String getcachedir(){ return cachedir; }
	 public static void setphotodir(String cdir){ photodir = cdir; }
	 public static String getphotodir(){
		 return photodir; 
	 }
	 public static void setsounddir(String cdir){ sounddir = cdir; }
	 public static String getsounddir(){ 
		 return sounddir; 
	 }
	 
	 //setappicondir
	 public static void setappicondir(String cdir){  appicondir = cdir; }
	 public static String getappicondir(){ return appicondir; }
	 public static void setconnactdir(String cdir){ connactdir = cdir; }
	 public static String getconnactdir(){ return connactdir; }
	 
	 //setnewversion
	 public static void setnewversion(String cdir){ newappversion = cdir; }
	 public static String getnewversion(){ return newappversion; }
	 
	//setversioncode
     public static void setversioncode(String cdir){ versioncode = cdir; }
     public static String getversioncode(){
	   return versioncode; 
	 }
	 
	 //setupdatefilepath
	 public static void setupdatefilepath(String cdir){ updatefilepath = cdir; }
	 public static String getupdatefilepath(){return updatefilepath; }
	 
	 //setautoupdatemessage
	 public static void setupautoupdatemessage(String cdir){ autoupdatemessage = cdir; }
	 public static String getautoupdatemessage(){ return autoupdatemessage; }
	 
	 //setupdatetxt
	 public static void setupdatetxt(String cdir){ updatetxt = cdir; }
	 public static String getupdatetxt(){ return updatetxt; }
	 
	//weijiephone
	 public static void setuweijiephone(int cdir){ weijiephone = cdir; }
	 public static int getweijiephone(){ return weijiephone; }
	 
	 //setsystembusy
	 public static void setsystembusy(boolean cdir){ systembusy = cdir; }
	 public static boolean getsystembusy(){ return systembusy; }
	 
	//setwindowstypechange
	 public static void setwindowstypechange(int cdir){ windowstypechange = cdir; }
	 public static int getwindowstypechange(){ return windowstypechange; }
	 
	 //getwindowscolor
	 public static int getwindowscolor(int typecode){
		 int windowscolor=R.drawable.back3;
		 String actionbarskinstyle=setup.getsetupinfo(setup.windowstype_color);
		 if(actionbarskinstyle.equals("2")){
			 windowscolor=R.drawable.back4;
		 }else if(actionbarskinstyle.equals("3")){
			 windowscolor=R.drawable.back6;
		 }else if(actionbarskinstyle.equals("4")){
			 if(typecode==0)
				 windowscolor=R.drawable.back3;
			 else	 
				 windowscolor=R.drawable.back4;
		 }else if(actionbarskinstyle.equals("5")){
			 if(typecode==0)
				 windowscolor=R.drawable.back4;
			 else	 
				 windowscolor=R.drawable.back5;
		 }else if(actionbarskinstyle.equals("6")){
			 if(typecode==0)
				 windowscolor=R.drawable.back4;
			 else	 
			     windowscolor=R.drawable.back6;
		 }
		 
		 return windowscolor;
	 }
	 
	//setinfonums
	 public static void setinfonums(int cdir){ infonums = cdir; }
	 public static int getinfonums(){ return infonums; }
	 
	//setsmsnums
	 public static void setsmsnums(int cdir){ smsnums = cdir; }
	 public static int getsmsnums(){ return smsnums; }
	 
	 //setupdating
	 public static void setupdating(boolean s){ updating = s; }
	 public static boolean getupdating(){ return updating; }
     
	  //setupversion
	   public static void setupversion(String cdir){ appversion = cdir; }
	   public static String getversion(){
		   return appversion; 
		 }
	   
	   //setscreenoff
	   public static void setscreenoff(boolean s){ screenoff = s; }
	   public static boolean getscreenoff(){ return screenoff; }
	   
	   	 //setupscanversioning
		 public static void setupscanversioning(boolean s){ scanversioning = s; }
		 public static boolean getscanversioning(){ return scanversioning; }
		 
		 //setchangeprogramlist
		 public static void setchangeprogramlist(boolean s){ changeprogramlist = s; }
		 public static boolean getchangeprogramlist(){ return changeprogramlist; }
	   
		 //getfontsize
		//输入字体大小相对于默认字体的大小，以便来控制不同字体的大小的增减
		public static int getfontsize(int offsetsize)
		{
			// Returned as is only when reading or parsing the setting throws.
			int fontsize=28;
			try
			{
				String spfontsize=setup.getsetupinfo(setup._fontsize);
				// An empty setting counts as 20.
				if(spfontsize.equals(""))spfontsize="20";
				//按设置比例计算字号，并取偶数
				fontsize=(int)((Float.parseFloat(spfontsize)/100.0f*2.0f-0.2f)*28.0f+28.0f+offsetsize)/2*2;
				// Results are kept within 18 to 96.
				if(fontsize<18)fontsize=18;
				if(fontsize>96)fontsize=96;
			}catch(Exception et){
				fontsize=28;
			}

			return fontsize;
		}

	 private static boolean  SuperTtsChina=false;
	 public static void setSuperTtsChina(boolean st){ SuperTtsChina = st; } 
	 public static boolean getSuperTtsChina(){ return SuperTtsChina; } 
	 
	 /**
	  * A new array is built on every call, so callers can change their copy without affecting
	  * others.
	  */
	 public static String[] getemergencyphone(){
		 return new String[]{"110","119","120","122","12395"};
	 }
	 
	public static String getbaoshidefault(){
		return "000000111111111111111110";
	}
}

/*
 * Wraps a single SQLite database file shared by the whole app, opened lazily into a static
 * connection. Each command or query is given a create-if-not-exists statement, usually one of the
 * Table_ constants, which runs before the real statement so the table exists. Queries return
 * cursors already positioned on their first row when any exist. Helpers check whether a table or
 * column exists and drop tables. close leaves the connection open for later calls.
 */
package com.example.oldmanphone;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DB {

	/**
	 * One connection shared by every DB instance. The static path must be set before first use,
	 * because the file opened is path + "/oldmanphone.db".
	 */
	private static SQLiteDatabase db=null;
	//数据库名
	private static final String DATABASE_NAME = "/oldmanphone.db";
	//数据库路径
	public static String path;


	//我的信息
	public final String Table_mytel = "create table if not exists  mytel(ID integer primary key,name text,tel text,registercode text,myid text,lastedittime text,psd text)";
	//联系人
	public final String Table_book = "create table if not exists  book(ID integer primary key,name text,tel text,photo text)";
	//配置表
	public final String Table_setup = "create table if not exists setup(ID integer primary key,name text,flag integer,value text)";
	//程序列表
	public final String Table_programlist="create table if not exists programlist(ID integer primary key,appName text,packageName text,versionName text,versionCode integer,appIconfile text,sort integer,fixed integer,canhide integer,checked integer)";
	//黑名单号码
	public final String Table_phoneblacklist="create table if not exists phoneblacklist(ID integer primary key,tel text)";	
	//编辑位置列表的成员
	public final String Table_locationmenber="create table if not exists locationmenber(ID integer primary key,phoneNumber text)";	
	//位置列表
	public final String Table_locationlist="create table if not exists locationlist(ID integer primary key,phoneNumber text,nums integer,needlocation integer)";	
	//通知
	public final String Table_information="create table if not exists information(ID integer primary key,infotype integer,title text,time text,txt text,readyet integer)";	
	//放大镜缩放配置					
	public final String Table_zoomsetup="create table if not exists zoomsetup(ID integer primary key,value integer)";		
	//声音选择
	public final String Table_phonesound="create table if not exists phonesound(ID integer primary key,selindex integer)";	
	//声音列表
	public final String Table_sound="create table if not exists sound(ID integer primary key,filename text,playstarttime integer)";
	//位置表
	public final String Table_location ="create table if not exists location(ID integer primary key,Latitude double,Longitude double,locationtime text,Accuracy float,locationname text,address text)";
	//sos号码
	public final String Table_sos =  "create table if not exists sos(ID integer primary key,phoneNumber text)";



	/**
	 * Opens or creates the file only on the first call. Later calls reuse the same connection.
	 */
	protected boolean opendatabase(){
		if (db==null)
			db = SQLiteDatabase.openOrCreateDatabase(path+DATABASE_NAME, null);  
		return true;
	}
	
	
	/**
	 * Executes the given statement every time, so it should be idempotent, such as the
	 * create-if-not-exists constants.
	 */
	protected boolean opentable(String L)
	{
        if (opendatabase())
        {
    	db.execSQL(L);//没有则创建 
        }
		return true;
	}
	/**
	 * 删除一个表
	 * @param DropTablename	
	 */
	
	public void DeleteTable(String DropTablename)
	{
		 if (opendatabase())
	        {
		        	// A null name returns without any query, but only after the database has been
		        	// opened.
		        	if (DropTablename == null)
			        { 
			            return; 
			        }
		
				    try
			        {
			            // Counts tables with the trimmed name in sqlite_master, so DROP runs only
			            // when the table exists. Any exception is swallowed and the drop is
			            // silently skipped.
			            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" 
			                    + DropTablename.trim() + "' ";	
			            Cursor c = db.rawQuery(sql, null); 
			            if(c.moveToNext()) 
			            {  
			                int count = c.getInt(0);
			                if(count >0){
			                    db.execSQL("DROP TABLE " + DropTablename); 
			                }
			            }
			            c.close(); 
			        }
			        catch (Exception e)
			        { 
			        }
	        }
	}

	   /**执行没有参数的sql语句,一般是insert,update返回是否执行成功**/		
		public boolean db_cmd(String TABLE,String sql)
		{
	        // Exceptions from execSQL are not caught here and reach the caller.
	        if (this.opentable(TABLE))
	        {
	        	db.execSQL(sql);
	        }
			return true;			
		}
		   /**执行有参数的sql语句,一般是insert,update返回是否执行成功**/			
		public boolean db_cmd(String TABLE,String sql,String[] b)
		{
	        if (this.opentable(TABLE))
	        {
	        	db.execSQL(sql,b);
	        }
			return true;			
		}
		/**执行有返回参数的sql语句,一般是select，统一返回一个游标**/	
		public Cursor db_select(String TABLE,String sql)
		{
	        // An empty result is returned unmoved, so callers must check getCount before reading.
	        // The caller owns the cursor and must close it.
	        if (this.opentable(TABLE))
	        {
	            Cursor d =  db.rawQuery(sql,null);
	    		if(d.getCount()>0)		
	    		d.moveToFirst();	
	            return d;
	        }
	        else
	        {
	        	return null;
	        }		
			
		}
		/**执行有返回参数的sql语句,一般是select，统一返回一个游标 ，带参数**/	
		public Cursor db_select(String TABLE,String sql,String[] b)
		{
	        if (this.opentable(TABLE))
	        {
	            // The values in b fill the ? placeholders of sql in order.
	            Cursor d =  db.rawQuery(sql,b);
	    		if(d.getCount()>0)		
	    		d.moveToFirst();	
	            return d;
	        }
	        else
	        {
	        	return null;
	        }		
			
		}		
		
		
		/**表是否存在**/
	    public boolean isexitstable(String table)
		{
	        if (!this.opendatabase()) return false;		
	        if (table == null)
	        {
	            return false;
	        }
	        try
	        {
	            // Any failure, including a closed or broken connection, falls through to false.
	            String sql = "select count(*) as c from sqlite_master where type ='table' and name ='" 
	                    + table.trim() + "' ";
	            int count = 0;	           
	            Cursor c = db.rawQuery(sql, null);
	            if (c.moveToNext())
	            {
	                count = c.getInt(0);
	            }
	            c.close();	 	           
	            if (count > 0)
	            {
	                return true;
	            }
	        }
	        catch (Exception e)
	        {
	        }

	        return false;
		}
	    /**字段是否存在**/
		public boolean isexitsfield(String table,String field)
		{
			boolean r=false;
			
	        if (!this.opendatabase()) return r;
	        if (table == null)
	        {
	            return r;
	        }
	        try
	        {
	        	
	        					
	            // Fetches at most one row only to obtain the column names. getColumnIndex gives -1
	            // when the field is absent. A missing table makes rawQuery throw, which is caught,
	            // so the result is false.
	            String sql = "select * from " + table+" limit 0,1";	
	            int count = -1;	           
	            Cursor c = db.rawQuery(sql, null);
	            if (c!=null)
	            {
	                count = c.getColumnIndex(field);
	            }
	            c.close();	           
	            if (count !=-1)
	            {
	                r=true;
	            }
	        }
	        catch (Exception e)
	        {
	        }
	        return r;
		}

		//数据库保持打开，此处不关闭
		public void close()
		{
	        if (db!=null)
	        {
	        	if (db.isOpen())
	        	{
	        	}
	        }

		}

	
	
}

/*
 * Keeps the app's local state in one SQLite database, reached through a lazily created singleton:
 * an account row, a configuration row, a server row, a catalogue of files and folders keyed by
 * unique path, location history, and backup metadata and entries. Most public methods open the
 * database into the shared db field, do their work, and close it again before returning. Private
 * helpers such as addDetail, updateDetails, queryExist and queryAllByPath use that field without
 * opening it, so they only work between a public method's open and close. Query results become
 * Details objects through setDetail, and isSpecialID records the ids of special top-level folders
 * in MelridexContext as rows are read or written.
 */
package com.galnovik.android.melridex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovik.android.melridex.R;
import com.galnovik.android.melridex.common.MelridexContext;
import com.galnovik.android.melridex.model.Details;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EboxDB {

    /**
     * Table names and the fixed SQL used by the constructor. The ALTER statements are applied only
     * in the version-gated upgrade steps, while the CREATE statements use "if not exists" so that
     * running them on every start changes nothing for tables already present.
     */
    private static final String ACCOUNTS_TABLE = "accounts";
    private static final String ALTER_ACCOUNT_OBJECT_PATH = "ALTER TABLE accounts ADD object_path text";
    private static final String ALTER_ACCOUNT_SITE_ID = "ALTER TABLE accounts ADD siteid text";
    private static final String ALTER_CONFIGS_BS = "alter table configs add block_size float DEFAULT 0.0 NOT NULL";
    private static final String ALTER_CONFIG_SIGN_TIME = "ALTER TABLE configs ADD sign_time text";
    private static final String ALTER_DETAILS_ICON = "alter table details alter icon varchar(32)";
    private static final String ALTER_DETAILS_OP = "alter table details add object_path text";
    private static final String ALTER_DETAILS_REMARK = "alter table details ADD remark text DEFAULT \"\"";
    private static final String ALTER_DETAILS_SORT = "alter table details add sort integer DEFAULT 0 NOT NULL";
    private static final String BACKUP_INFO_TABLE = "backup_infos";
    private static final String BACKUP_META_TABLE = "backup_metas";
    private static final String CONFIGS_TABLE = "configs";
    public static final String CONTACTS_TABLE = "contacts";
    private static final String CREATE_TABLE_ACCOUNTS = "create table if not exists accounts (id integer primary key autoincrement, device_name text, device_info text, team_name text, user_name text, password text, nick text, phone text, email text, team_uuid text, user_uuid text, device_uuid text, is_admin  integer DEFAULT 0 NOT NULL, current_size float DEFAULT 0.0 NOT NULL, space_size float DEFAULT 0.0 NOT NULL, token text, secret text);";
    private static final String CREATE_TABLE_CONFIGS = "create table if not exists configs (id integer primary key autoincrement, last_time integer DEFAULT 0 NOT NULL, auto_update integer DEFAULT 1 NOT NULL, auto_login integer DEFAULT 1 NOT NULL, offline_login integer DEFAULT 0 NOT NULL, notify_info integer DEFAULT 1 NOT NULL, update_freq integer DEFAULT 0 NOT NULL, sync_contacts_time text, sign_time text, sync_news_time text, block_size float DEFAULT 0.0 NOT NULL);";
    private static final String CREATE_TABLE_CONTACTS = "create table if not exists contacts (id integer primary key autoincrement,  remote_id integer DEFAULT 0 NOT NULL, local_id integer, raw_id integer, first_name varchar(40), last_name varchar(40), photo varchar(500), hash varchar(255), version integer DEFAULT 0 NOT NULL, status integer DEFAULT 0 NOT NULL );";
    /**
     * The UNIQUE(path) constraint means a second insert for the same path fails, and
     * SQLiteDatabase.insert then returns -1. insertSomeDetail therefore looks the path up with
     * queryExist before choosing between insert and update.
     */
    private static final String CREATE_TABLE_DETAILS = "create table if not exists details (id integer primary key autoincrement, parent_id integer, path text, root text, hash verchar(64), version verchar(11), size bigint(64), icon integer, type integer DEFAULT 0 NOT NULL, is_delete integer DEFAULT 0 NOT NULL, mime_type verchar(255), thumbnail verchar(255), exist integer DEFAULT 0 NOT NULL, status integer DEFAULT 0 NOT NULL, object_path text, latitude text, longitude text, update_time bigint(64), thumb_exists integer DEFAULT 0 NOT NULL, remark text DEFAULT \"\", UNIQUE(path));";
    private static final String CREATE_TABLE_LOCATION_SOURCE = "create table if not exists locations (id integer primary key autoincrement, latitude text, longitude text, name text, create_time text);";
    private static final String CREATE_TABLE_SERVERS = "create table if not exists servers (id integer primary key autoincrement, idd verchar(255), name verchar(255), ip verchar(255), pc verchar(255), port integer DEFAULT 80 NOT NULL, status integer DEFAULT 0 NOT NULL);";
    /**
     * Holds the detail columns plus upload_type and show_status, in the same order as
     * BACKUP_INFO_FIELDS. This table and backup_metas are created only in the version-below-12
     * upgrade step, not with the base tables.
     */
    private static final String CREAT_TABLE_BACKUP_INFO = "create table if not exists backup_infos (id integer primary key autoincrement, parent_id integer, path text, root text, hash verchar(64), version verchar(11), size bigint(64), icon varchar(32), type integer DEFAULT 0 NOT NULL, is_delete integer DEFAULT 0 NOT NULL, mime_type verchar(255), thumbnail verchar(255), exist integer DEFAULT 0 NOT NULL, status integer DEFAULT 0 NOT NULL, object_path text, latitude text, longitude text, update_time bigint(64), thumb_exists integer DEFAULT 0 NOT NULL, sort integer DEFAULT 0 NOT NULL, remark text DEFAULT \"\", upload_type integer DEFAULT 0 NOT NULL, show_status integer DEFAULT 0 NOT NULL, UNIQUE(path))";
    private static final String CREAT_TABLE_BACKUP_META = "create table if not exists backup_metas (id integer primary key autoincrement, meta_key varchar(255), meta_value text, updated_time bigint(64), created_time bigint(64))";
    private static final String DELETE_DETAILS = "delete from details";
    private static final String DETAILS_TABLE = "details";
    /**
     * Seeds the single configuration row with id 0 and update_freq 1. All other columns take their
     * declared defaults, for example auto_login 1 and offline_login 0.
     */
    private static final String INSERT_CONFIGS = "insert into configs (id,update_freq) values (0,1)";
    private static final String LOCATIONS_TABLE = "locations";
    private static final String SERVERS_TABLE = "servers";

    // columns read by setDetail(), in cursor order
    private static final String[] DETAILSFields = {"id", "parent_id", "path", "root", "hash", "version", "size",
            "icon", "type", "is_delete", "mime_type", "thumbnail", "exist", "status", "object_path", "latitude",
            "longitude", "update_time", "thumb_exists", "sort", "remark"};

    // detail columns plus the backup-only upload_type and show_status
    private static final String[] BACKUP_INFO_FIELDS = {"id", "parent_id", "path", "root", "hash", "version", "size",
            "icon", "type", "is_delete", "mime_type", "thumbnail", "exist", "status", "object_path", "latitude",
            "longitude", "update_time", "thumb_exists", "sort", "remark", "upload_type", "show_status"};

    /**
     * Shared instance handed out by getInstance. It is created once per process unless the public
     * constructor is called directly.
     */
    protected static EboxDB sInstance = null;

    /**
     * Reassigned by every method that opens the database. Private helpers read it as it stands, so
     * calling one after close operates on a closed handle.
     */
    protected SQLiteDatabase db;

    /**
     * Assigned in getInstance only after the constructor returns, which is why the constructor
     * works from its own ctx parameter. All other methods use this stored context.
     */
    protected static Context ctx;

    /**
     * These field initializers run before the constructor body. MelridexContext.mSystemInfo must
     * therefore be set up before the first getInstance call.
     */
    protected final int DATABASE_VERSION = MelridexContext.mSystemInfo.getDBVersion();

    /**
     * The same name is passed to every openOrCreateDatabase call, so all methods share one
     * database file.
     */
    protected final String DATABASE_NAME = MelridexContext.mSystemInfo.getAppName();

    /**
     * Not synchronized. Only the first call's context is kept; later calls return the existing
     * instance and ignore their argument.
     */
    public static EboxDB getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EboxDB(context);
            ctx = context;
        }

        return sInstance;
    }

    /**
     * Resets the stored schema version to 0. The next time the constructor runs, it treats the
     * database as new: it sets the first-run flag, resets the configuration row, repeats every
     * upgrade step, and empties details if DATABASE_VERSION is above 0.
     */
    public void setFirst() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.setVersion(0);
        db.close();
    }

    /**
     * Clears the first-run flag in MelridexContext and stamps the current DATABASE_VERSION, so the
     * constructor's version checks pass on the next start.
     */
    public void atFirst() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        MelridexContext.mSystemInfo.setFirst(false);
        db.setVersion(DATABASE_VERSION);
        db.close();
    }

    /**
     * Brings the schema up to DATABASE_VERSION in one pass. The stored version is read again by
     * each check but written only at the end, so every step whose threshold exceeds the old
     * version runs. Example with a stored version of 5 and DATABASE_VERSION 12: the below-1 and
     * below-4 steps are skipped; the below-6, below-9, below-10 and below-12 steps all run; then
     * details is emptied and the version is set to 12.
     */
    public EboxDB(Context ctx) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        db.execSQL(CREATE_TABLE_ACCOUNTS);
        db.execSQL(CREATE_TABLE_DETAILS);
        db.execSQL(CREATE_TABLE_CONFIGS);
        db.execSQL(CREATE_TABLE_SERVERS);
        db.execSQL(CREATE_TABLE_LOCATION_SOURCE);
        // SQLite's user_version is 0 for a database that was never stamped, so this branch marks
        // first use. It is also the only place the contacts table is created, and it leaves
        // exactly one default configuration row.
        if(db.getVersion() < 1){
            MelridexContext.mSystemInfo.setFirst(true);
            db.delete(CONFIGS_TABLE, null, null);
            db.execSQL(INSERT_CONFIGS);
            db.execSQL(CREATE_TABLE_CONTACTS);
        }
        // the upgrade steps below ignore failures, e.g. when a column already exists
        if(db.getVersion() < 4){
            try{
                db.execSQL(ALTER_CONFIGS_BS);
                // Both statements share one try, so if the first ALTER throws, the second is
                // skipped in this pass.
                db.execSQL(ALTER_DETAILS_OP);
            }catch(Exception e){
                
            }
        }
        if(db.getVersion() < 6){
            try{
                db.execSQL(ALTER_DETAILS_SORT);
            }catch(Exception e){
                
            }
        }
        if(db.getVersion() < 9){
            try{
                db.execSQL(ALTER_ACCOUNT_SITE_ID);
                // If adding siteid throws, object_path is not added here either, because both sit
                // in the same try.
                db.execSQL(ALTER_ACCOUNT_OBJECT_PATH);
            }catch(Exception e){
                
            }
            
        }
        if(db.getVersion() < 10){
            try{
                db.execSQL(ALTER_DETAILS_ICON);
            }catch(Exception e){
                
            }
        }
        if(db.getVersion() < 12){
            try{
                db.execSQL(CREAT_TABLE_BACKUP_META);
                // If creating backup_metas throws, backup_infos is not created in this pass.
                db.execSQL(CREAT_TABLE_BACKUP_INFO);
            }catch(Exception e){
                
            }
        }
        
        // Runs whenever the stored version is behind, after all steps above. It sets the update
        // flag in MelridexContext and deletes every details row before stamping the new version.
        if(db.getVersion() < DATABASE_VERSION){
            MelridexContext.mSystemInfo.setUpdate(true);
            db.execSQL(DELETE_DETAILS);
            db.setVersion(DATABASE_VERSION);
        }
        
        db.close();
    }

    /**
     * Replaces the stored account: all existing rows are deleted and one new row is inserted, so
     * the table holds at most one account afterwards. phone, team_uuid and is_admin are not set
     * here; is_admin falls back to its default of 0. Returns true only when insert yields a row id
     * above 0, and false on the -1 that insert returns on failure.
     */
    public synchronized boolean addAccount(String deviceName, String deviceInfo, String teamName, String userName, String passWord, String nick, String email, String token, String secret, String userUuid, String deviceUuid, String
    		objectPath, String siteID, double currentSize, double spaceSize) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        db.delete(ACCOUNTS_TABLE, null, null);
        ContentValues cv = new ContentValues();
        cv.put("device_name", deviceName);
        cv.put("device_info", deviceInfo);
        cv.put("team_name", teamName);
        cv.put("user_name", userName);
        cv.put("password", passWord);
        cv.put("nick", nick);
        cv.put("email", email);
        cv.put("token", token);
        cv.put("secret", secret);
        cv.put("user_uuid", userUuid);
        cv.put("current_size", currentSize);

        cv.put("space_size", spaceSize);
        cv.put("device_uuid", deviceUuid);
        cv.put("object_path", objectPath);
        cv.put("siteid", siteID);

        long index = db.insert(ACCOUNTS_TABLE, null, cv);

        boolean returnValue;
        if (index > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        db.close();
        return returnValue;
    }

    /**
     * Reads only the first account row and returns it as a map with camelCase keys, such as
     * "userName" for user_name. The id is read only to decide whether to build the map. The result
     * is null when the table is empty or when any exception is thrown while reading, since the map
     * is created only after every column has been read. The finally block closes the cursor and
     * database even on the early return.
     */
    public synchronized HashMap<String, Object> getAccount() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        String[] columns = {"id", "team_name", "user_name", "password", "device_name", "device_info", "nick", "email", "token", "secret", "current_size", "space_size", "is_admin", "user_uuid", "object_path", "siteid"}; 

        Cursor c = db.query(ACCOUNTS_TABLE, columns, null, null, null, null, null);

        HashMap<String, Object> account = null;
        try {
            int numRows = c.getCount();
            if (numRows <= 0) {
                return account;
            }
            c.moveToFirst();
            String id = c.getString(0);
            String teamName = c.getString(1);
            String userName = c.getString(2);
            String passWord = c.getString(3);
            String deviceName = c.getString(4);
            String deviceInfo = c.getString(5);
            String nick = c.getString(6);
            String email = c.getString(7);
            String token = c.getString(8);
            String secret = c.getString(9);
            double currentSize = c.getDouble(10);
            double spaceSize = c.getDouble(11);
            int isAdmin = c.getInt(12);
            String userUuid = c.getString(13);
            String objectPath = c.getString(14);
            String siteID = c.getString(15);
            if (null != id) {

                account = new HashMap<String, Object>();

                account.put("teamName", teamName);
                account.put("userName", userName);
                account.put("passWord", passWord);
                account.put("deviceName", deviceName);
                account.put("deviceInfo", deviceInfo);
                account.put("nick", nick);
                account.put("email", email);
                account.put("token", token);
                account.put("secret", secret);
                account.put("userUuid", userUuid);
                account.put("currentSize", currentSize);
                account.put("spaceSize", spaceSize);

                account.put("isAdmin", isAdmin);
                account.put("objectPath", objectPath);
                account.put("siteID", siteID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }
        return account;
    }

    /**
     * Sets token and secret to NULL on every account row and leaves the other columns alone.
     * Returns false when there is no account row to update.
     */
    public synchronized boolean updateAccountToken() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        ContentValues cv = new ContentValues();
        cv.putNull("token");
        cv.putNull("secret");

        int i = db.update(ACCOUNTS_TABLE, cv, null, null);
        boolean returnValue;

        if (i > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        db.close();
        return returnValue;
    }

    /**
     * Overwrites these profile and quota columns on every account row. phone is written only by
     * this method, because addAccount does not set it.
     */
    public synchronized boolean updateUserInfos(String nick, String phone, String email, double curSize, double spaceSize, int isAdmin) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        ContentValues cv = new ContentValues();
        cv.put("nick", nick);
        cv.put("phone", phone);
        cv.put("email", email);
        cv.put("current_size", curSize);
        cv.put("space_size", spaceSize);
        cv.put("is_admin", isAdmin);

        int i = db.update(ACCOUNTS_TABLE, cv, null, null);
        boolean returnValue;
        if (i > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        db.close();
        return returnValue;
    }

    public synchronized void reSetAccounts() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        db.delete(ACCOUNTS_TABLE, null, null);
        db.close();
    }
    
    public synchronized void reSetDetails() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.delete(DETAILS_TABLE, null, null);
        db.close();
    }

    /**
     * Empties the account, contacts, details, configs and both backup tables, but not servers or
     * locations. Configs is left with no row at all, so updateConfigs returns false and getConfig
     * returns null until reSetConfigs inserts the default row again.
     */
    public synchronized void clearAllTables() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        db.delete(ACCOUNTS_TABLE, null, null);
        db.delete(CONTACTS_TABLE, null, null);
        db.delete(DETAILS_TABLE, null, null);
        db.delete(CONFIGS_TABLE, null, null);
        db.delete(BACKUP_META_TABLE, null, null);
        db.delete(BACKUP_INFO_TABLE, null, null);
        db.close();
    }
    
    /**
     * The cursor must hold at least one row. The result of moveToFirst is not checked and the
     * do-while reads the first row unconditionally, so every caller tests getCount first. Rows
     * that isSpecialID reports as special top-level folders are left out of the list, but their
     * ids are still recorded in MelridexContext.
     */
    private void setDetails(ArrayList<Details> DetailVector,Cursor c,boolean parent){
    	c.moveToFirst();
        do {
           Details d = setDetail(c);
           // The parent's special flag is set first; isSpecialID may then override it for
           // top-level or nested items.
           d.setSpecial(parent);
           if(!isSpecialID(d,d.getID())){
        	   DetailVector.add(d);
           }
        } while (c.moveToNext());
    }
    
    /**
     * Maps columns by position, so the cursor must list columns in DETAILSFields order.
     * BACKUP_INFO_FIELDS shares its first 21 columns, which lets one mapper serve both tables. A
     * DETAILSFields cursor has 21 columns and skips both optional reads, while a
     * BACKUP_INFO_FIELDS cursor has 23 and also fills upload type and show status.
     */
    private Details setDetail(Cursor c){
    	Details d = new Details();
    	d.setID(c.getInt(0));
        d.setParentID(c.getInt(1));
        d.setPath(c.getString(2));
        d.setRoot(c.getString(3));
        d.setHash(c.getString(4));
        d.setVersion(c.getString(5));
        d.setSize(c.getLong(6));
        d.setIcon(c.getString(7));
        d.setFileType(c.getInt(8));
        d.setDelete(c.getInt(9) == 1);
        d.setMimeType(c.getString(10));
        d.setThumbnail(c.getString(11));
        d.setSuccess(c.getInt(12)==1);
        d.setStatus(c.getInt(13));
        // The same status value is stored as both the current and the old status.
        d.setOldStatus(c.getInt(13));
        d.setObjectPath(c.getString(14));
        d.setLatitude(c.getString(15));            
        d.setLongitude(c.getString(16));
        d.setModifyTime(c.getLong(17));
        d.setThumbExists(c.getInt(18)==1);
        // Placed after setPath so the name is derived from a path that is already set.
        d.setNameByPath();
        d.setSort(c.getInt(19));
        d.setRemark(c.getString(20));

        if (c.getColumnCount() >= 22) {
            d.setUploadType(c.getInt(21));
        }

        if (c.getColumnCount() >= 23) {
            d.setShowStatus(c.getInt(22));
        }

        return d;
    }

    /**
     * SQL narrows rows to paths containing name anywhere, newest update_time first, one page at a
     * time. Java then keeps only items whose own name contains name, using case-sensitive indexOf.
     * A page can therefore hold fewer than offset items: a row matched only through a parent
     * folder's name, or a row whose name differs only in ASCII case, passes LIKE but is dropped
     * here. Unlike setDetails, special top-level folders stay in this list, and isSpecialID is
     * called only for its side effects.
     */
    public synchronized ArrayList<Details> queryDetailsByName(String name,boolean parentSpecial,int start,int offset,String sequence) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        ArrayList<Details> DetailVector = new ArrayList<Details>();
      // Used as SQLite's "skip,count" LIMIT form. For example, start 20 and offset 10 give
      // "20,10", which skips 20 rows and returns at most 10.
      String limit = start+","+offset;
      String where = "path like ?";
        String order = "type desc";
        if (sequence != null) {
            order = order + "," + sequence;
        }
        Cursor c = db.query(DETAILS_TABLE, DETAILSFields, where, new String[] { "%" + name + "%" }, null, null, "update_time desc", limit);

        try {
            int numRows = c.getCount();
            if (numRows <= 0) {
                return DetailVector;
            }
            c.moveToFirst();
            do {
            	Details d = setDetail(c);

                if (d.getName().indexOf(name) >= 0) {
                	d.setSpecial(parentSpecial);
                    isSpecialID(d, d.getID());
                    DetailVector.add(d);
                }
            } while (c.moveToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }

        return DetailVector;
    }

    /**
     * Returns one page of the children of parentID whose status is positive, with special
     * top-level folders left out by setDetails. Folders sort by type descending first. With
     * sequence "update_time desc", the order is "type desc,update_time desc", and when aes is true
     * it becomes "type desc, sort asc, update_time desc".
     */
    public synchronized ArrayList<Details> queryDetailsByParentID(int parentID,boolean parentSpecial,int start,int offset,boolean aes,String sequence){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        ArrayList<Details> DetailVector = new ArrayList<Details>();
        Cursor c;
        String limit = start+","+offset;
        String where = "parent_id=? and status>0";
        String order = "type desc";
        if (sequence != null) {
            order = order + "," + sequence;
        }
        if(aes){
            order = "type desc, sort asc, " + sequence;
        }
        c = db.query(DETAILS_TABLE, DETAILSFields, where, new String[]{Integer.toString(parentID)}, null, null, order.toString(), limit);

        try {
            int numRows = c.getCount();

            if (numRows <= 0) {
                return DetailVector;
            }

            setDetails(DetailVector,c,parentSpecial);

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }

        return DetailVector;
    }
    
    
    /**
     * Pages through rows of type 0 with a positive status that also satisfy filter. Because filter
     * follows a literal "and", it must be a complete, non-empty condition on details columns, and
     * no arguments are bound for it. Ordering works as in queryDetailsByParentID.
     */
    public synchronized ArrayList<Details> queryAllDetailsByFilter(String filter,boolean parentSpecial,int start,int offset,boolean aes,String sequence) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        ArrayList<Details> DetailVector = new ArrayList<Details>();
        Cursor c;
        String limit = start+","+offset;
        // filter is an SQL condition supplied by the caller
        String where = "type = 0 and status > 0 and "+filter;
        String order = "type desc";
        if (sequence != null) {
            order = order + "," + sequence;
        }
        if(aes){
            order = "type desc, sort asc, " + sequence;
        }
        c = db.query(DETAILS_TABLE, DETAILSFields, where, null, null, null, order.toString(), limit);

        try {
            int numRows = c.getCount();

            if (numRows <= 0) {
                return DetailVector;
            }

            setDetails(DetailVector,c,parentSpecial);

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }

        return DetailVector;
    }
    
    /**
     * For each item, matched by path, writes its type and sort and sets status to flag. The sort
     * value is cast to int. Only the last item's result is returned, so earlier misses do not show
     * up, and an empty list returns false.
     */
    public synchronized boolean updateSomeDetail(List<Details> list,int flag){
    	db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        boolean returnValue = false;
        for(Details item : list){
        	returnValue = updateMoreDetails(item.getPath(), item.getFileType(), (int)item.getSort(), flag);
        }
    	
    	
    	db.close();
        
        return returnValue;
    	
    }
    
    /**
     * Opens the database so that moveDetails, which relies on the open db field, can run, and
     * closes it afterwards.
     */
    public synchronized boolean moveDetail(Details inDetail,String toPath){
    	db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.isDbLockedByOtherThreads();
        boolean returnValue = moveDetails(inDetail, toPath);
    	db.close();
        
        return returnValue;
    }

    /**
     * Wraps updateDetails between open and close; flag selects how the row is matched, as
     * described there.
     */
    public synchronized boolean updateDetail(Details inDetail,int flag){
    	db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.isDbLockedByOtherThreads();
        boolean returnValue = updateDetails(inDetail, flag);
    	db.close();
        
        return returnValue;
    }

    /**
     * Sets exist, and clears thumbnail and object_path, in up to three passes: the row at path,
     * rows whose object_path equals objectPath (only when path is non-empty), and every row under
     * path + "/". Only the last pass decides the result. For a plain file "/a/b.txt", nothing
     * matches "/a/b.txt/%", so the method returns false even though the file's own row changed.
     * objectPath must be non-null when path is non-empty, because the Android binder rejects null
     * arguments.
     */
    public synchronized boolean updateDetail(String path, String objectPath, int exist) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        cv.put("exist", exist);
        cv.putNull("thumbnail");
        cv.putNull("object_path");
        String where = "path=?";
        

        db.update(DETAILS_TABLE, cv, where, new String[] { path });
        
        if (!"".equals(path)) {
            where = "object_path=?";
            db.update(DETAILS_TABLE, cv, where, new String[] { objectPath });
        }
        
        where = "path like ?";
        
        int i = db.update(DETAILS_TABLE, cv, where, new String[] { path + "/%" });

        boolean returnValue;
        if (i > 0) {
            returnValue = true;
        } else {
            returnValue = false;
        }
        db.close();

        return returnValue;
    }

    /**
     * Stores the row's own path in its thumbnail column. Returns true when a row with that path
     * exists.
     */
    public synchronized boolean updateDetailThumbnail(String path) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        ContentValues cv = new ContentValues();
        cv.put("thumbnail", path);
        String where = "path=?";

        boolean returnValue = db.update(DETAILS_TABLE, cv, where, new String[] { path }) > 0;
        db.close();

        return returnValue;
    }

    /**
     * Clears only thumbnails that begin with "/", such as values written by updateDetailThumbnail
     * or reNameDetails, and leaves all other thumbnail values. Returns false when no thumbnail
     * matches.
     */
    public synchronized boolean updateDetailThumbnailNull() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        ContentValues cv = new ContentValues();
        cv.putNull("thumbnail");
        String where = "thumbnail like \"/%\"";

        int i = db.update(DETAILS_TABLE, cv, where, null);
        boolean returnValue = false;
        if (i > 0) {
            returnValue = true;
        }
        db.close();

        return returnValue;
    }

    /**
     * Looks for any row with the same hash whose exist flag is 1 and copies its icon, thumbnail,
     * location, update time and object path into inDetail, marking it successful. If several rows
     * match, the first one the cursor returns is used. inDetail is left unchanged when no row
     * matches or when reading throws.
     */
    public synchronized boolean getThumbnailByHash(Details inDetail) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        String where = "hash=?";
        where = where + " and exist=1";

        Cursor c = db.query(DETAILS_TABLE, 
                new String[] { "icon", "thumbnail", "latitude", "longitude", "update_time", "object_path" }, 
                where, new String[] { String.valueOf(inDetail.getHash()) }, null, null, null);
        boolean returnValue = false;
        try {
            int numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                returnValue = true;
                inDetail.setIcon(c.getString(0));
                inDetail.setThumbnail(c.getString(1));
                inDetail.setLatitude(c.getString(2));
                inDetail.setLongitude(c.getString(3));
                inDetail.setModifyTime(c.getLong(4));
                inDetail.setObjectPath(c.getString(5));
                inDetail.setSuccess(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }
        return returnValue;
    }

    /**
     * Must run with the database open. Returns the new row id, or -1 when the insert fails, for
     * example on a duplicate path. A null remark is written as NULL rather than the column default
     * "".
     */
    private synchronized long addDetail(Details inDetail) {
        ContentValues cv = new ContentValues();
        cv.put("parent_id", inDetail.getParentID());
        cv.put("path", inDetail.getPath());
        cv.put("root", inDetail.getRoot());
        cv.put("hash", inDetail.getHash());
        cv.put("icon", inDetail.getIcon());
        cv.put("version", inDetail.getVersion());
        cv.put("size", inDetail.getSize());
        cv.put("type", inDetail.getFileType());
        cv.put("is_delete", inDetail.isDelete() ? 1 : 0);
        cv.put("mime_type", inDetail.getMimeType());
        cv.put("exist", inDetail.hasSuccess() ? 1 : 0);
        cv.put("thumb_exists", inDetail.isThumbExists() ? 1 : 0);
        cv.put("thumbnail", inDetail.getThumbnail());
        cv.put("latitude", inDetail.getLatitude());
        cv.put("longitude", inDetail.getLongitude());
        cv.put("update_time", inDetail.getModifyTime());
        cv.put("status", inDetail.getStatus());
        cv.put("object_path", inDetail.getObjectPath());
        cv.put("sort", inDetail.getSort());
        cv.put("remark",inDetail.getRemark());
        return db.insert(DETAILS_TABLE, null, cv);
    }
    
    /**
     * The status parameter receives the flag passed to updateSomeDetail. Only the row whose path
     * matches exactly is changed.
     */
    private synchronized boolean updateMoreDetails(String path,long type,int sort,int status){
    	ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("status", status);
        cv.put("sort",sort);

    	int i = db.update(DETAILS_TABLE, cv, "path=?", new String[]{path});
        
        return i>0;
    }
    
    /**
     * Finds the row by its current path, inDetail.getPath(), and rewrites it under toPath together
     * with all the other fields from inDetail. Only this one row moves; rows below a folder keep
     * their old paths here. A null remark is stored as "".
     */
    private synchronized boolean moveDetails(Details inDetail,String toPath){
    	String where = "path=?";
    	
    	ContentValues cv = new ContentValues();
        cv.put("parent_id", inDetail.getParentID());
        cv.put("path", toPath);
        cv.put("sort", inDetail.getSort());
        
        String remark;
        if(inDetail.getRemark() == null){
            remark = "";
        }else {
            remark = inDetail.getRemark();
        }
        
        cv.put("root", inDetail.getRoot());
        cv.put("hash", inDetail.getHash());
        cv.put("version", inDetail.getVersion());
        cv.put("size", inDetail.getSize());
        cv.put("icon", inDetail.getIcon());
        cv.put("type", inDetail.getFileType());
        cv.put("is_delete", inDetail.isDelete() ? 1 : 0);
        cv.put("mime_type", inDetail.getMimeType());
        cv.put("exist", inDetail.hasSuccess() ? 1 : 0);
        cv.put("thumbnail", inDetail.getThumbnail());
        cv.put("latitude", inDetail.getLatitude());
        cv.put("longitude", inDetail.getLongitude());
        cv.put("update_time", inDetail.getModifyTime());
        cv.put("status", inDetail.getStatus());
        cv.put("object_path", inDetail.getObjectPath());
        cv.put("thumb_exists", inDetail.isThumbExists() ? 1 : 0);
        cv.put("remark", remark);

        int i = db.update(DETAILS_TABLE, cv, where, new String[] { String.valueOf(inDetail.getPath()) });
        
        return i>0;
   }
    
    /**
     * When flag is 0, the row is matched by path, and parent_id, path and sort are written too.
     * Otherwise the match is by hash, or by id when the hash is null, and location fields are not
     * touched, so every row sharing the hash gets the same content fields while keeping its own
     * path. Example from insertSomeDetail: an item of type 0 uses flag 1 and updates all of its
     * same-hash copies. Returns true when at least one row changed.
     */
    private synchronized boolean updateDetails(Details inDetail,int flag){
    	String where;
    	String[] whereArgs;
        ContentValues cv = new ContentValues();
        if(flag == 0){
        	cv.put("parent_id", inDetail.getParentID());
            cv.put("path", inDetail.getPath());
            cv.put("sort", inDetail.getSort());
            where = "path=?";
            whereArgs = new String[] { String.valueOf(inDetail.getPath()) };
        }else{
        	if(inDetail.getHash() == null){
                where = "id=\""+inDetail.getID()+"\"";
                whereArgs = null;
        	}else{
                where = "hash=?";
                whereArgs = new String[] { inDetail.getHash() };
        	}
        }
        
        String remark;
        if(inDetail.getRemark() == null){
            remark = "";
        }else {
            remark = inDetail.getRemark();
        }
        
        cv.put("root", inDetail.getRoot());
        cv.put("hash", inDetail.getHash());
        cv.put("version", inDetail.getVersion());
        cv.put("size", inDetail.getSize());
        cv.put("icon", inDetail.getIcon());
        cv.put("type", inDetail.getFileType());
        cv.put("is_delete", inDetail.isDelete() ? 1 : 0);
        cv.put("mime_type", inDetail.getMimeType());
        cv.put("exist", inDetail.hasSuccess() ? 1 : 0);
        cv.put("thumbnail", inDetail.getThumbnail());
        cv.put("latitude", inDetail.getLatitude());
        cv.put("longitude", inDetail.getLongitude());
        cv.put("update_time", inDetail.getModifyTime());
        cv.put("status", inDetail.getStatus());
        cv.put("object_path", inDetail.getObjectPath());
        cv.put("thumb_exists", inDetail.isThumbExists() ? 1 : 0);
        cv.put("remark", remark);

        int i = db.update(DETAILS_TABLE, cv, where, whereArgs);
        
        return i>0;
    }
    
    /**
     * Writes each item inside a single open/close. A new path is inserted; an existing path gets
     * its stored id and is updated, by hash or id for type 0 and by path otherwise. The item's
     * special state is then set from parent and isSpecialID. Returns the id handled last: 0 for an
     * empty list, or -1 if that item's insert failed.
     */
    public synchronized long insertSomeDetail(List<Details> list, boolean parent){
    	db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        long id = 0;
    	for(Details inDetail : list){
    		int num = queryExist(inDetail.getPath());
            if(num == 0){
           	   id = addDetail(inDetail);  
            }else{
                id = num;
           	   inDetail.setID(num);
           	   // Type 0 uses flag 1 (match by hash or id); any other type uses flag 0 (match by
           	   // path).
           	   if(inDetail.getFileType() == 0){
               	updateDetails(inDetail, 1);
                }else{
               	 updateDetails(inDetail,0);
               }
            }
           inDetail.setSpecial(parent);
           isSpecialID(inDetail, id);
    	}
    	db.close();
        return id;
    }
    
    /**
     * Does nothing and returns false for a null or empty path; otherwise it returns true
     * regardless of how many rows changed. For a folder, it deletes the row at path and then
     * everything under path + "/", so "/docs" removes "/docs", "/docs/a" and "/docs/x/y" but not
     * "/docs2". For a file, rows whose object_path equals path first lose their object path and
     * thumbnail and get exist set to 0, and then the row at path is deleted.
     */
    public synchronized boolean delDetails(String path,boolean isDir){
    	boolean returnValue = false;
    	if(path != null && !path.equals("")){
            
    		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    		
    		String where = "path=?";
    		String[] whereArgs = new String[] { path };
    		ContentValues cv;
    		if(isDir){
    			where = "path=?";

                db.delete(DETAILS_TABLE, where, whereArgs);
    			where = "path like ?";
    			whereArgs = new String[] { path + "/%" };
    		}else{
                cv = new ContentValues();
                cv.putNull("object_path");
                cv.putNull("thumbnail");
                cv.put("exist", 0);
                db.update(DETAILS_TABLE, cv, "object_path=?", new String[] { path });
            }
    		
    		db.delete(DETAILS_TABLE,where, whereArgs);
            db.close();
            returnValue = true;
    	}
        return returnValue;
    }
    
    /**
     * 重命名文件或文件夹方法，更改重命名文件对应的数据表内容，如果文件夹重命名，则需要对其全部子文件和子文件夹的路径进行更改
     * @param inDetails 传入需要重命名的实体
     * @return 重命名是否成功的标志
     */
    public synchronized boolean reNameDetails(Details inDetails, boolean exist){
    	// inDetails carries the old path in msg and the new path in getPath. Nothing happens and
    	// false is returned when msg is null or empty. The return value reflects only the renamed
    	// row itself, not its descendants or copies.
    	String msg = inDetails.getMsg();
    	String newpath = inDetails.getPath();
    	
    	long type = inDetails.getFileType();
    	long update_time = inDetails.getModifyTime();
    	String hash = inDetails.getHash();
    	String thumbnail = inDetails.getThumbnail();
    	String object_path = inDetails.getObjectPath();
    	
    	// A missing thumbnail, or one starting with "/", is replaced by the new path, so local
    	// thumbnails follow the rename.
    	if (thumbnail==null || thumbnail.startsWith("/"))
    		thumbnail=newpath;
    	String where;
        ContentValues cv;
        boolean returnValue = false;
    	if(msg != null && !msg.equals("")){
    		db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    		where = "path=?";

    		cv = new ContentValues();
    		cv.put("path", newpath);
    		if (exist)
    		{
    		    // When exist is true, the local object path is rebuilt as the user SD path
    		    // followed by the new path.
    		    cv.put("object_path", MelridexContext.mSystemInfo.getUserSdPath() + newpath);
    		}
            cv.put("status", 1);
    		cv.put("thumbnail", thumbnail);
    		cv.put("update_time", update_time);

    		int i = db.update(DETAILS_TABLE, cv, where, new String[] { msg });
    		returnValue = i>0;
    		
    		// Any type above 0 is handled as a folder. Its descendants are read with
    		// queryAllByPath, which needs the database that was opened above.
    		if(type > 0){
                ArrayList<Details> list = queryAllByPath(msg);
                String oldp;
                String newp;
                String reNameBef;
                for(Details d : list){
                    cv = new ContentValues();
                    oldp = d.getPath();
                    // Keeps the suffix after the old prefix, including its leading slash. With msg
                    // "/a" and newpath "/b", the child "/a/c.txt" becomes "/b/c.txt".
                    reNameBef = oldp.substring(msg.length());
                    String newPath = newpath + reNameBef;
                    String tmpPath = newPath;
                    newp = d.getObjectPath();
                    // An object path beginning with msg, or with the SD path followed by msg, has
                    // the same prefix swapped, for example "/a/c.txt" becoming "/b/c.txt". A null
                    // object path leaves only the path to change.
                    if (newp != null) {
                        if (newp.startsWith(msg)) {
                            tmpPath = newpath + newp.substring(msg.length());
                            cv.put("object_path", tmpPath);
                        } else if (newp.startsWith(MelridexContext.mSystemInfo.getUserSdPath()+msg)) {
                            newp = newp.substring(MelridexContext.mSystemInfo.getUserSdPath().length());
                            tmpPath = MelridexContext.mSystemInfo.getUserSdPath()
                                    + newpath + newp.substring(msg.length());
                            cv.put("object_path", tmpPath);
                        } else {
                            // A child whose object path matches neither prefix is skipped
                            // entirely, so its path is not renamed either.
                            continue;
                        }
                    }
                    cv.put("path", newPath);
                    db.update(DETAILS_TABLE, cv, "path=?", new String[] { d.getPath() });
                }
    			
    		}else if (exist) {
                cv = new ContentValues();
                cv.put("thumbnail", thumbnail);
                cv.put("object_path", MelridexContext.mSystemInfo.getUserSdPath() + newpath);
                db.update(DETAILS_TABLE, cv, "path!=? and hash=? and object_path=?",
                        new String[] { msg, String.valueOf(hash), String.valueOf(object_path) });
            }
    		
    		db.close();
    	}
    	
        return returnValue;
    }
    
    /**
     * Returns true when no details row has this path, and false when one does.
     */
    public synchronized boolean queryExistByPath(String path){
    	db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    	int num = queryExist(path);
    	db.close();
        return num==0?true:false;
    }
    
	/**
	 * Must run with the database open. Returns the id of the first row with this path, or 0 when
	 * there is none, so callers read 0 as "absent". A null path is bound as the text "null".
	 */
	private int queryExist(String path) {
		int numRows=0;
		String where = "path=?";

		Cursor c = db.query(DETAILS_TABLE, new String[] { "id" },
				where, new String[] { String.valueOf(path) }, null, null, null);

		try {
			numRows = c.getCount();
			if (numRows > 0) {
				c.moveToFirst();
				numRows = c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			c.close();
		}
		return numRows;
	}
	
	
    /**
     * Returns the first row with this hash whose exist flag is 1, or null when there is none. It
     * also returns null if reading the row throws.
     */
    public synchronized Details queryDetailsByHash(String hash){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        Details detail = null;

        String where = "hash=? and exist=1";
        
        Cursor c = db.query(DETAILS_TABLE, DETAILSFields, 
        		where, new String[]{hash}, null, null, null);
        
        try{
            int numRows = c.getCount();
            if(numRows == 0){
            	return null;
            }
            
            c.moveToFirst();
            detail = setDetail(c);
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();        	
        }
        
        return detail;
    }
    
    
    /**
     * Returns the row when exactly one has this path. If several rows share the path, all of them
     * are deleted and null is returned; no row also gives null.
     */
    public synchronized Details queryDetailsByPath(String path){
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        Details detail = null;

        String where = "path=?";
        
        Cursor c = db.query(DETAILS_TABLE, DETAILSFields, 
        		where, new String[] { String.valueOf(path) }, null, null, null);
        
        try{
            int numRows = c.getCount();
            if(numRows == 0){
            	return null;
            }
            
            if(numRows == 1){
            	c.moveToFirst();
            	
            	detail = setDetail(c);
            	
            }else{
            	db.delete(DETAILS_TABLE, "path=?", new String[] { String.valueOf(path) });
            }
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();        	
        }
        
        return detail;
    }
    /**
     * Must run with the database open; it closes only its cursor. Returns rows strictly below
     * path, not the row at path itself, read through setDetails with the parent flag false.
     */
    private ArrayList<Details> queryAllByPath(String path) {
    	String where;
        where = "path like ?";
        ArrayList<Details> DetailVector = new ArrayList<Details>();
    	Cursor c = db.query(DETAILS_TABLE, DETAILSFields, 
        		where, new String[] { path + "/%" }, null, null, null);
    	
    	try{
            int numRows = c.getCount();
            if(numRows > 0){
            	setDetails(DetailVector,c,false);           	
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	c.close();        	
        }
        return DetailVector;
	}
    
    
    /**
     * Collects every row with a negative status other than -2, highest sort first, with no paging.
     * Special top-level folders are left out by setDetails.
     */
    public synchronized ArrayList<Details> queryUploadMulitDetails(){
    	db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        ArrayList<Details> DetailVector = new ArrayList<Details>();
        Cursor c;
        String where = "status < 0 and status != -2";
        String order = "sort desc";
       
        c = db.query(DETAILS_TABLE, DETAILSFields, where, null, null, null, order);

        try {
            int numRows = c.getCount();

            if (numRows <= 0) {
                return DetailVector;
            }

            setDetails(DetailVector,c,false);

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }

        return DetailVector;
    }
    
    /**
     * Restores exactly one default configuration row, the state the rest of the configuration
     * methods expect.
     */
    public synchronized void reSetConfigs() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.delete(CONFIGS_TABLE, null, null);
        db.execSQL(INSERT_CONFIGS);
        db.close();
    }
    
    /**
     * Each argument carries a "leave unchanged" sentinel: 0 for lastTime, -1 for the int flags and
     * blockSize, and null for the time strings. Only the other arguments are written, to every
     * configuration row. At least one argument must carry a value, because SQLiteDatabase.update
     * rejects an empty ContentValues. Returns false when there is no configuration row.
     */
    public synchronized boolean updateConfigs(long lastTime,int autoLogin,int offlineLogin,int notifyInfo,int autoUpdate,int updateFreq, String syncContactsTime, String syncNewsTime, String signTime, long blockSize) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        ContentValues cv = new ContentValues();
        if (lastTime != 0){
            cv.put("last_time", lastTime);
        }
        if (autoUpdate != -1) {
            cv.put("auto_update", autoUpdate);
        }
        if (autoLogin != -1) {
            cv.put("auto_login", autoLogin);
        }
        if (offlineLogin != -1) {
            cv.put("offline_login", offlineLogin);
        }
        if(notifyInfo != -1){
            cv.put("notify_info", notifyInfo);
        }
        if(updateFreq != -1){
            cv.put("update_freq", updateFreq);
        }
        if (syncContactsTime != null) {
            cv.put("sync_contacts_time", syncContactsTime);
        }
        
        if (signTime != null) {
            cv.put("sign_time", signTime);
        }
        
        if (syncNewsTime != null) {
            cv.put("sync_news_time", syncNewsTime);
        }
        
        if (blockSize != -1) {
            cv.put("block_size", blockSize);
        }

        int i = db.update(CONFIGS_TABLE, cv, null, null);
        
        boolean returnValue;
        
        if(i>0){
        	returnValue = true;
        }else{
        	returnValue = false;
        }
        
        db.close();
        
        return returnValue;
    }

    /**
     * Reads the first configuration row into a map keyed by column name. The text time columns are
     * read with getLong, so SQLite's text-to-integer conversion applies. block_size is a float
     * column also read with getLong, so a stored 2.5 comes back as 2. The result is null when the
     * table is empty or reading throws.
     */
    public synchronized HashMap<java.lang.String, Object> getConfig() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        String[] columns = {"last_time", "auto_update", "auto_login", 
                            "offline_login", "notify_info", "update_freq",
                            "sync_contacts_time", "sync_news_time", "sign_time", "block_size"};
        
        Cursor c = db.query(CONFIGS_TABLE, columns, null, null, null, null, null, null);

        HashMap<String, Object> config = null;
        
        try {
            int numRows = c.getCount();
            if (numRows <= 0) {
                return config;
            }
            c.moveToFirst();
            long lastTime = c.getLong(0);
            int autoUpGrade = c.getInt(1);
            int autoLogin = c.getInt(2);
            int offlineLogin = c.getInt(3);
            int notifyInfo = c.getInt(4);
            int updateFreq = c.getInt(5);
            long syncContacts = c.getLong(6);
            long syncNews = c.getLong(7);
            long signTime = c.getLong(8);
            long blockSize = c.getLong(9);
            
            config = new HashMap<String, Object>();
            config.put("last_time", lastTime);
            config.put("auto_update", autoUpGrade);
            config.put("auto_login", autoLogin);
            config.put("offline_login", offlineLogin);
            config.put("notify_info", notifyInfo);
            config.put("update_freq", updateFreq);
            config.put("sync_contacts_time", syncContacts);
            config.put("sync_news_time", syncNews);
            config.put("sign_time", signTime);
            config.put("block_size", blockSize);

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }
        return config;
    }
    
    
    public synchronized void reSetServers() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.delete(SERVERS_TABLE, null, null);
        db.close();
    }
    
    /**
     * Replaces the stored server: all rows are deleted and one is inserted. Returns true when
     * insert yields a row id above 0.
     */
    public synchronized boolean updateServers(String idd,String name,String ip,String pc,int port,int status) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        db.delete(SERVERS_TABLE, null, null);
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        cv.put("ip", ip);
        cv.put("pc", pc);
        cv.put("port", port);
        cv.put("status", status);
        cv.put("idd", idd);

        long index = db.insert(SERVERS_TABLE, null, cv);
        
        boolean returnValue;
        
        if(index > 0){
        	returnValue = true;
        }else{
        	returnValue = false;
        }
        
        db.close();
        
        return returnValue;
    }
    

    /**
     * Returns the first server row as a map, with the idd column under the key "id". The result is
     * null when there is no row or reading throws.
     */
    public synchronized HashMap<java.lang.String, Object> getServer() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        String[] columns = {"idd", "name", "ip", 
                            "pc", "port", "status"};
        
        Cursor c = db.query(SERVERS_TABLE, columns, null, null, null, null, null, null);

        HashMap<String, Object> server = null;
        
        try {
            int numRows = c.getCount();
            if (numRows <= 0) {
                return server;
            }
            c.moveToFirst();
            String idd = c.getString(0);
            String name = c.getString(1);
            String ip = c.getString(2);
            String pc = c.getString(3);
            int port = c.getInt(4);
            int status = c.getInt(5);
            
            
            server = new HashMap<String, Object>();
            server.put("id", idd);
            server.put("name", name);
            server.put("ip", ip);
            server.put("pc", pc);
            server.put("port", port);
            server.put("status", status);
            
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
        	c.close();
            db.close();
        }
        return server;
    }    
    
    public synchronized void reSetContacts() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.delete(CONTACTS_TABLE, null, null);
        db.close();
    }
    
    /**
     * The table name is concatenated into the SQL, so it must be an existing table. rawQuery runs
     * before the try, so an error there reaches the caller without closing the database. Returns 0
     * if reading the count throws.
     */
    public synchronized int getCount(String table) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String sql = "select count(*) from "+table;
        
        Cursor mCursor = db.rawQuery(sql, null);
        int count = 0;
        try{

            mCursor.moveToFirst();
            
            count = mCursor.getInt(0);
            
        
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            mCursor.close();
            db.close();
        }
        return count;
        
    }
    
    /**
     * Arguments that are null are left out, so their columns stay NULL. Returns true only when the
     * insert yields a row id above 0.
     */
    public synchronized boolean insertLocations(String latitude, String longitude, String name, String create_time) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        
        boolean returnValue = false;
        ContentValues cv = new ContentValues();
        if(latitude != null){
        	cv.put("latitude", latitude);
        }
        if(longitude != null){
        	cv.put("longitude", longitude);
        }
        if(name != null){
        	cv.put("name", name);
        }
        if(create_time != null){
        	cv.put("create_time", create_time);
        }

        long i = db.insert(LOCATIONS_TABLE, null, cv);
        

        if(i>0){
        	returnValue = true;
        }

        db.close();
        
        return returnValue;
    }

    /**
     * Sorting by id descending makes the first row the most recently inserted one. The creation
     * time goes under the key "create_tome", which callers must use as spelled. The result is null
     * when there are no rows.
     */
    public synchronized HashMap<java.lang.String, java.lang.String> getLastLocation() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

        String[] columns = {"id", "latitude", "longitude", 
                            "name", "create_time"};
        
        Cursor c = db.query(LOCATIONS_TABLE, columns, null, null, null, null, "id desc");

        HashMap<java.lang.String, java.lang.String> locatoins = null;
        
        try{
            int numRows = c.getCount();
            if(numRows == 0){
            	return locatoins;
            }
            c.moveToFirst();
            
            locatoins = new HashMap<java.lang.String, java.lang.String>();
            locatoins.put("latitude", c.getString(1));
            locatoins.put("longitude", c.getString(2));
            locatoins.put("name", c.getString(3));
            locatoins.put("create_tome", c.getString(4));
            
        }catch(Exception e){
            e.printStackTrace();
        }finally{
        	c.close();
        	db.close();
        }
        return locatoins;
    }
    
    public synchronized void reSetLocatoins() {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        db.delete(LOCATIONS_TABLE, null, null);
        db.close();
    }
    
    /**
     * Only top-level items (parent id <= 0) of file type 16 can be special, and only if their name
     * equals the project, department or company tab string. For those, the id goes into
     * MelridexContext, the item is marked special and takes that id, and true is returned. Deeper
     * items lose the special flag unless their parent is the department folder, and return false.
     * The long id is cast to int.
     */
    private boolean isSpecialID(Details inDetail,long id) {
    	boolean returnValue = true;
    	if(inDetail.getParentID() <= 0){
    		if(inDetail.getFileType() == 16 && ctx.getString(R.string.project_tab).equals(inDetail.getName())){
            	MelridexContext.mSystemInfo.setProjectID((int)id);
    			inDetail.setSpecial(true);
            	inDetail.setID((int)id);
            }else if(inDetail.getFileType() == 16 && ctx.getString(R.string.department_tab).equals(inDetail.getName())){
            	MelridexContext.mSystemInfo.setDepartmentID((int)id);
                inDetail.setSpecial(true);
                inDetail.setID((int)id);
            }else if(inDetail.getFileType() == 16 && ctx.getString(R.string.company_tab).equals(inDetail.getName())){
                MelridexContext.mSystemInfo.setCompanyID((int)id);
                inDetail.setSpecial(true);
                inDetail.setID((int)id);
            }else{
            	returnValue = false;
            }
    	}else{
    		if(inDetail.getParentID() != MelridexContext.mSystemInfo.getDepartmentID()){
    			inDetail.setSpecial(false);
    		}
    		returnValue = false;
    	}
    	return returnValue;
    }
    
    /**
     * Joins the values with commas. For example, {"a","b"} builds ",a,b", and substring(1) stores
     * "a,b". The array must hold at least one element, because substring(1) on an empty string
     * throws. A value that itself contains a comma cannot be told apart after joining. Returns the
     * new row id when the key is new, or the number of rows updated when it already exists.
     */
    public synchronized long replaceBackUpMeta(String key,String[] value) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String values = new String();
        for (String item : value) {
            values = values + "," + item;
        }
        ContentValues cv = new ContentValues();
        cv.put("meta_key", key);
        cv.put("meta_value", values.substring(1));

        int num = queryExistMeta(key);
        long id=0;
        if(num == 0){
            id = db.insert(BACKUP_META_TABLE, null, cv);
        }else{
            id = db.update(BACKUP_META_TABLE, cv, "meta_key=?", new String[] { key });
        }
        
        
        db.close();
        return id;
    }
    
    /**
     * Same insert-or-update by key as the array form, storing value unchanged. The return value is
     * again either a row id or an updated-row count.
     */
    public synchronized long replaceBackUpMeta(String key,String value) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        ContentValues cv = new ContentValues();
        cv.put("meta_key", key);
        cv.put("meta_value", value);
        
        int num = queryExistMeta(key);
        long id=0;
        if(num == 0){
            id = db.insert(BACKUP_META_TABLE, null, cv);
        }else{
            id = db.update(BACKUP_META_TABLE, cv, "meta_key=?", new String[] { key });
        }
        
        db.close();
        return id;
    }
    
    /**
     * Must run with the database open. Returns the id of the first row with this key, or 0 when
     * there is none.
     */
    private synchronized int queryExistMeta(String key){
        int numRows=0;

        String where = "meta_key=?";
        
        String[] parameter = new String[]{key};

        Cursor c = db.query(BACKUP_META_TABLE, new String[] { "id" },
                where, parameter, null, null, null);

        try {
            numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                numRows = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
        }
        return numRows;
    }
    
    /**
     * Same flow as insertSomeDetail, but on the backup table and without the special-folder check.
     * Type 0 updates by hash or id, and other types update by path. Returns the id of the last
     * item, or 0 for an empty list.
     */
    public synchronized long replaceBackUpInfo(List<Details> list) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        long id = 0;

        for (Details inDetail : list) {
            int num = queryExistInfo(inDetail.getPath());
            if (num == 0) {
                id = addBackUpInfo(inDetail);
            } else {
                id = num;
                inDetail.setID(num);
                int flag = 0;
                if (inDetail.getFileType() == 0) {
                    flag = 1;
                }

                updateBackUp(inDetail, flag);

            }
        }
        db.close();
        return id;
       
    }

    /**
     * remark is not written, so new backup rows get its default "". upload_type and show_status
     * are set from the item.
     */
    private synchronized long addBackUpInfo(Details inDetail) {
        ContentValues cv = new ContentValues();
        cv.put("parent_id", inDetail.getParentID());
        cv.put("path", inDetail.getPath());
        cv.put("root", inDetail.getRoot());
        cv.put("hash", inDetail.getHash());
        cv.put("icon", inDetail.getIcon());
        cv.put("version", inDetail.getVersion());
        cv.put("size", inDetail.getSize());
        cv.put("type", inDetail.getFileType());
        cv.put("is_delete", inDetail.isDelete() ? 1 : 0);
        cv.put("mime_type", inDetail.getMimeType());
        cv.put("exist", inDetail.hasSuccess() ? 1 : 0);
        cv.put("thumb_exists", inDetail.isThumbExists() ? 1 : 0);
        cv.put("thumbnail", inDetail.getThumbnail());
        cv.put("latitude", inDetail.getLatitude());
        cv.put("longitude", inDetail.getLongitude());
        cv.put("update_time", inDetail.getModifyTime());
        cv.put("status", inDetail.getStatus());
        cv.put("object_path", inDetail.getObjectPath());
        cv.put("sort", inDetail.getSort());
        cv.put("upload_type", inDetail.getUploadType());
        cv.put("show_status", inDetail.getShowStatus());

        return db.insert(BACKUP_INFO_TABLE, null, cv);
    }

    /**
     * Matches rows the same way as updateDetails. status is always set to 1, whatever the item
     * holds, and remark is left as stored.
     */
    private synchronized boolean updateBackUp(Details inDetail, int flag) {
        String where;
        String[] whereArgs;
        ContentValues cv = new ContentValues();
        if (flag == 0) {
            cv.put("parent_id", inDetail.getParentID());
            cv.put("path", inDetail.getPath());
            cv.put("sort", inDetail.getSort());
            
            where = "path=?";
            whereArgs = new String[] { String.valueOf(inDetail.getPath()) };
        } else {
            if (inDetail.getHash() == null) {
                where = "id=\"" + inDetail.getID() + "\"";
                whereArgs = null;
            } else {
                where = "hash=?";
                whereArgs = new String[] { inDetail.getHash() };
            }
        }

        cv.put("root", inDetail.getRoot());
        cv.put("hash", inDetail.getHash());
        cv.put("version", inDetail.getVersion());
        cv.put("size", inDetail.getSize());
        cv.put("icon", inDetail.getIcon());
        cv.put("type", inDetail.getFileType());
        cv.put("is_delete", inDetail.isDelete() ? 1 : 0);
        cv.put("mime_type", inDetail.getMimeType());
        cv.put("exist", inDetail.hasSuccess() ? 1 : 0);
        cv.put("thumbnail", inDetail.getThumbnail());
        cv.put("latitude", inDetail.getLatitude());
        cv.put("longitude", inDetail.getLongitude());
        cv.put("update_time", inDetail.getModifyTime());
        cv.put("status", 1);
        cv.put("object_path", inDetail.getObjectPath());
        cv.put("thumb_exists", inDetail.isThumbExists() ? 1 : 0);
        cv.put("upload_type", inDetail.getUploadType());
        cv.put("show_status", inDetail.getShowStatus());
        

        int i = db.update(BACKUP_INFO_TABLE, cv, where, whereArgs);

        return i > 0;
    }
    
    /**
     * Same steps as delDetails, applied to the backup table. Returns true whenever path is
     * non-empty.
     */
    public synchronized boolean delBackUpInfo(String path, boolean isDir) {
        boolean returnValue = false;
        if (path != null && !path.equals("")) {

            db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);

            String where = "path=?";
            String[] whereArgs = new String[] { path };
            ContentValues cv;
            if (isDir) {
                where = "path=?";

                db.delete(BACKUP_INFO_TABLE, where, whereArgs);
                where = "path like ?";
                whereArgs = new String[] { path + "/%" };
            } else {
                cv = new ContentValues();
                cv.putNull("object_path");
                cv.putNull("thumbnail");
                cv.put("exist", 0);
                db.update(BACKUP_INFO_TABLE, cv, "object_path=?", new String[] { path });
            }

            db.delete(BACKUP_INFO_TABLE, where, whereArgs);
            db.close();
            returnValue = true;
        }
        return returnValue;
    }
    
    /**
     * Must run with the database open. Returns the id of the first backup row with this path, or 0
     * when there is none.
     */
    private synchronized int queryExistInfo(String path) {
        int numRows = 0;
        String where = "path=?";

        Cursor c = db.query(BACKUP_INFO_TABLE, new String[] { "id" }, where, new String[] { String.valueOf(path) }, null, null, null);

        try {
            numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                numRows = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
        }
        return numRows;
    }
    
    /**
     * Pages through all backup rows with no condition, using the backup columns so that upload
     * type and show status are filled. Special top-level folders are still left out by setDetails.
     */
    public synchronized ArrayList<Details> queryAllBackUpExistInfo(int start, int offset, boolean aes, String sequence) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        ArrayList<Details> DetailVector = new ArrayList<Details>();
        Cursor c;
        String limit = start + "," + offset;
        String where = null;
        String order = "type desc";
        if (sequence != null) {
            order = order + "," + sequence;
        }
        if (aes) {
            order = "type desc, sort asc, " + sequence;
        }
        c = db.query(BACKUP_INFO_TABLE, BACKUP_INFO_FIELDS, where, null, null, null, order.toString(), limit);

        try {
            int numRows = c.getCount();

            if (numRows <= 0) {
                return DetailVector;
            }

            setDetails(DetailVector, c, false);

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
            db.close();
        }
        return DetailVector;
    }
    
    /**
     * filter is used as the whole WHERE clause with no bound arguments; a null filter selects all
     * rows. Ordering works as in the overload without a filter.
     */
    public synchronized ArrayList<Details> queryAllBackUpExistInfo(int start, int offset, String filter,boolean aes,String sequence) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        ArrayList<Details> DetailVector = new ArrayList<Details>();
        Cursor c;
        String limit = start + "," + offset;
        String where = filter;
        String order = "type desc";
        if (sequence != null) {
            order = order + "," + sequence;
        }
        if(aes){
            order = "type desc, sort asc, " + sequence;
        }
        c = db.query(BACKUP_INFO_TABLE, BACKUP_INFO_FIELDS, where, null, null, null, order.toString(), limit);

        try {
            int numRows = c.getCount();

            if (numRows <= 0) {
                return DetailVector;
            }

            setDetails(DetailVector,c,false);

        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
            db.close();
        }

        return DetailVector;
    }
    
    /**
     * Returns the id of the first backup row with this object path, or 0 when there is none.
     */
    public synchronized int queryBackUpExistInfo(String objectPath) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        int numRows = 0;
        String where = "object_path=?";
        Cursor c = db.query(BACKUP_INFO_TABLE, new String[] { "id" }, where, new String[] { String.valueOf(objectPath) }, null, null, null);

        try {
            numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                numRows = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
            db.close();
        }
        return numRows;
    }
    
    /**
     * uploadType is placed into the condition as a number, and only objectPath is bound. Returns
     * the matching id, or 0 when there is none.
     */
    public synchronized int queryBackUpExistInfo(String objectPath, int uploadType) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        int numRows = 0;
        String where = "object_path=? and " +
        		"upload_type=" + uploadType;
        Cursor c = db.query(BACKUP_INFO_TABLE, new String[] { "id" }, where, new String[] { String.valueOf(objectPath) }, null, null, null);

        try {
            numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                numRows = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
            db.close();
        }
        return numRows;
    }
    
    /**
     * Returns the stored text for key, or null when the key is absent. Values saved through the
     * array form come back as a single comma-joined string.
     */
    public synchronized String getBackupMeta(String key) {
        db = ctx.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        String value = null;
        String where = "meta_key = ?";
        String[] parameters = new String[] { key };
        Cursor c = db.query(BACKUP_META_TABLE, new String[] { "meta_value" }, where, parameters, null, null, null);

        try {
            int numRows = c.getCount();
            if (numRows > 0) {
                c.moveToFirst();
                value = c.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            c.close();
            db.close();
        }
        return value;
    }
}

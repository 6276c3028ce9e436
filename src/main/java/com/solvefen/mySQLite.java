/*
 * Keeps one shared SQLite handle to the game's level database and runs upkeep jobs on it: adding
 * missing columns, recording which data versions were imported, pruning answer rows, and
 * recomputing each level's canonical key. mapNormalize turns a level text into a cropped,
 * wall-closed grid and picks the smallest CRC32 over its eight rotations and mirrors. It leaves
 * the result in the fields Map0, key and L_CRC_Num, which Check_CRC_ALL reads right after each
 * call. isAnsOK replays an answer string on a level and keeps its step state in fields. Every
 * database method uses mSDB directly, so openDataBase must have succeeded first.
 */
package com.solvefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * 数据库操作类
 */

public class mySQLite {

	/**
	 * Set on every getInstance call, replacing the earlier context; nothing in this class reads
	 * it.
	 */
	public static Context my_Context;
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	public static mySQLite m_SQL;
	/**
	 * Null until openDataBase succeeds; closeDataBase closes it but keeps the reference, so a
	 * later openDataBase sees isOpen() false and opens again.
	 */
	private SQLiteDatabase mSDB;
	private static final String dbName = "BoxMan.db";
	/**
	 * Built once when the class loads, from UpdateActivity's static root and path, so later
	 * changes to those fields do not move the database.
	 */
	private static String DATABASE_PATH = UpdateActivity.sRoot + UpdateActivity.sPath + "DataBase/";
    /**
     * Map0 holds the normalized map text in its original orientation from the last mapNormalize
     * call, or an empty string when the map was rejected.
     */
    String Map0;
    /**
     * L_CRC_Num is the index 0 to 7 of the orientation with the smallest CRC, or -1 on rejection;
     * row, col, row2, col2 and len are step scratch for isAnsOK.
     */
    int L_CRC_Num,row,col,row2,col2,len;
    /**
     * Smallest CRC32 across the eight orientations, or 0 when the map was rejected.
     */
    long key;
    /**
     * Set once any push is replayed in isAnsOK; an answer with no push fails.
     */
    boolean pushed;
    /**
     * Step code 1 to 8 from the answer letter; 1-4 index a one-cell step in dr2/dc2, and 5-8 the
     * two-cell offset used for the box's destination.
     */
    byte dir;
    int[] dr = {-1, 1, 0, 0, -1, 1, -1, 1};
    int[] dc = {0, 0, 1, -1, -1, -1, 1, 1};
    /**
     * Index 0 is no move; 1 is left, 2 up, 3 right and 4 down by one cell; 5 to 8 are the same
     * directions two cells away, so dir-4 gives the cell next to the player during a push.
     */
    int[] dr2 = {0, 0, -1, 0, 1, 0, -2, 0, 2};
    int[] dc2 = {0, -1, 0, 1, 0, -2, 0, 2, 0};
    /**
     * Reachability grid from the last mapNormalize flood fill, sized like the parsed level.
     */
    boolean[][]Mark;

    /**
     * Looks for the field as plain text inside the table's CREATE statement from sqlite_master, so
     * any name that occurs as a substring of that statement, such as part of a longer column name,
     * counts as present; a missing table gives false.
     */
    public boolean isFieldExist(String tableName, String fieldName) {
        String colInfo = null;
        {
            String selectSql = String.format("select sql from sqlite_master where type = 'table' and name = '%s'"
                    , tableName);
            Cursor cursor = mSDB.rawQuery(selectSql, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row is read; type and name together pick one table.
                    colInfo = cursor.getString(cursor.getColumnIndex("sql"));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return colInfo != null && colInfo.contains(fieldName);
    }


    /**
     * 当前表添加字段
     */
    public int addField(String tableName, String columnName, String columnType) {

        //判断字段是否存在
        if (isFieldExist(tableName, columnName)) {
            //字段存在，不处理！
            return 0;
        } else {
            //默认字段不存在，先添加字段
            String addColumnSql = String.format("ALTER TABLE %s ADD %s %s", tableName, columnName, columnType);
            // Returns 0 when the field already exists, 1 when ALTER TABLE ran and the re-check
            // finds it, and -1 when the statement throws or the field still is not found.
            try {
                mSDB.execSQL(addColumnSql);
            } catch (Exception e) {
                return -1;  //添加字段异常！
            }
        }

        //二次检查确保
        if (isFieldExist(tableName, columnName)) {
            return 1;
        }
        return -1;
    }


	/**
	 * 删除解决方案为0或者-1的解答
	 */
	public void del_S_ALL(final int[] count) {
		// Each cursor is closed before the next one replaces it, and the finally block closes the last.
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		// count needs at least three slots. [0] gets the number of rows the delete condition
		// matches, [1] the number of solved rows and [2] the number of all rows, both counted
		// after the delete. A slot keeps its passed-in value when its query returns no rows, and
		// any exception is swallowed.
		try{
			cursor.close();
			cursor=mSDB.query("G_State", null, "P_id not in (select L_id from G_Level) AND G_Solution = 0 OR G_Solution < 0", null, null, null, null);
			while(cursor.moveToNext()){
				// getCount is the size of the whole result, so the loop writes the same value on
				// each pass.
				count[0]=cursor.getCount();
			}
			// Skipping the delete when nothing matched leaves the table untouched.
			if(count[0]>0){
		    	mSDB.delete("G_State", "P_id not in (select L_id from G_Level) AND G_Solution = 0 OR G_Solution < 0", null);
			}
			
			cursor.close();
			cursor=mSDB.query("G_State", null, "G_Solution = 1", null, null, null, null);
			while(cursor.moveToNext()){
				count[1]=cursor.getCount();
			}
			
			cursor.close();
			cursor=mSDB.query("G_State", null, null, null, null, null, null);
			while(cursor.moveToNext()){
				count[2]=cursor.getCount();
			}
		}catch(Exception e){
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	
	/**
	 * 把所有有解答的关,L_Solved=1
	 */
	public void Set_L_Solved_All() {
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try{
			cursor.close();
			// rawQuery only compiles this UPDATE; stepping the cursor below is what makes SQLite
			// run it. A level is marked when any solved G_State row has a P_Key equal to its
			// L_Key.
			cursor=mSDB.rawQuery(" UPDATE G_Level "
					+ "SET L_Solved = 1 "
					+ "WHERE L_Key IN "
					+ "( "
					+ "SELECT P_Key FROM G_State WHERE G_Solution = 1 "
					+ ") ", null);
			while(cursor.moveToNext()){
			}
		}catch(Exception e){
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}	
	
	/**
	 * 读取正在使用的版本数据
	 */
	public List<Integer> GetVer(final int [] ver){
		// Returns the entries of ver not yet recorded in BoxManVer, in input order; a version that
		// appears twice in ver is returned twice.
		List<Integer> all = new ArrayList<Integer>();
		Cursor cursor = mSDB.rawQuery("select count(*)  from sqlite_master where type='table' and name = 'BoxManVer'",null);
		try {
			// A missing table is created empty, so every requested version counts as unused.
			if (!cursor.moveToFirst() || cursor.getInt(0) == 0) {
				mSDB.execSQL("CREATE TABLE BoxManVer ( T_Ver INTEGER NOT NULL DEFAULT 0 )");
				for(int i=0;i<ver.length;++i){
					all.add(ver[i]);
				}
			}
			else{
				for(int i=0;i<ver.length;++i){
					cursor.close();
					// Each version gets its own query; the previous cursor is closed first, so
					// only one is open at a time.
					cursor=mSDB.query("BoxManVer", null, "T_Ver = ?", new String[]{Integer.toString(ver[i])}, null, null, null);
					if(!cursor.moveToNext()){
						all.add(ver[i]);
					}
				}
			}
		} finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return all;
	}
	
	/**
	 * 导入数据后，我们要写入用到的版本
	 */
	public void setVer(final int ver){
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		ContentValues cv;
		try{
			cursor.close();
			// Inserts the version only when no row already holds it, which keeps BoxManVer free of
			// duplicates; errors are swallowed. Long.toString on the int gives the same text as
			// Integer.toString.
			cursor=mSDB.query("BoxManVer", null, "T_Ver = ?", new String[]{Long.toString(ver)}, null, null, null);
			if(!cursor.moveToNext()){
				cv = new ContentValues();
				cv.put("T_Ver", ver);
				mSDB.insert("BoxManVer", null, cv);
			}
		}catch(Exception e){
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	/**
	 * CRC32 of the UTF-8 bytes, an unsigned 32-bit value held in a long (0 to 4294967295); null,
	 * empty input and an encoding failure all give 0.
	 */
	static long getCRC32(
            final String Ans
    ){
        if(Ans==null||Ans.length()==0)return 0;
        try{
            final CRC32 CRC = new CRC32();
            CRC.update(Ans.getBytes("UTF-8"));
            return CRC.getValue();
        }
        catch (Exception e){
            return 0;
        }
    }

    /**
     * Parses a level text, keeps only what the player can reach, frames it with walls and picks
     * the orientation with the smallest CRC32. Results go to Map0, key and L_CRC_Num, and each
     * rejection path sets them to an empty string, 0 and -1.
     */
    public void mapNormalize(final String inputMap){
        /**-------------------------处理字符串-----------------------------**/
        final String[] lines;
        final int width;
        try{
            // Accepts CRLF, LFCR or LF line ends. The first line fixes the width, so longer later
            // lines are cut to it and shorter ones are padded with '_'. A null map throws here and
            // is rejected.
            lines = inputMap.split("\r\n|\n\r|\n");
            width = lines[0].length();
        }
        catch (Exception E){
            Map0="";
            L_CRC_Num =-1;
            key=0;
            return;
        }
        final char[][]Level_Map = new char [lines.length][width];
        int playerNumber=0,Row=0,Col=0,playerRow = -1,playerCol = -1;
        for(char c;Row<Level_Map.length;Row++){
            Col=lines[Row].length();
            for(int col=0;col<Level_Map[0].length;col++){
                // Any character outside the known set, a space included, becomes '-' floor, while
                // '_' marks space outside the level.
                c=col<Col?lines[Row].charAt(col):'_';//'_'为空格
                switch(c){
                    case '@':
                        ++playerNumber;
                        playerRow = Row ;
                        playerCol = col ;
                        break;
                    case '+':
                        ++playerNumber;
                        playerRow = Row ;
                        playerCol = col ;
                        break;
                    case '_':
                        break;
                    case '#':
                        break;
                    case '.':
                        break;
                    case '$':
                        break;
                    case '*':
                        break;
                    default:
                        c='-';  // '-' 为地板
                        break;
                }
                Level_Map[Row][col]=c;
            }
        }
        // Exactly one '@' or '+' is required.
        if(playerNumber!=1){
            Map0="";
            key=0;
            L_CRC_Num =-1;
            return;
        }
        /**-------------------------遍历找出所有关卡可行区域有几个目标和石头-----------------------------**/

        //把所有关卡可行区域标记，算出所有可行区域至少由多少个字符组成,minX,minY用于记录人可到达的最左端和最上端,maxX,maxY用于记录人可到到达的最右端和最下端
        //Record1,Record2用于记录要推的石头数,要去的目标数
        final int[] dr = {-1 , 1 , 0 , 0} , dc = {0 , 0 , 1 , -1};
        Mark=new boolean[Level_Map.length][Level_Map[0].length];
        final Queue<Integer> q = new LinkedList<Integer>();
        // Row and column are packed as row<<16|col, so both must stay below 65536; row 3, column 5
        // gives 196613.
        q.offer(playerRow << 16 | playerCol);
        Mark[playerRow][playerCol] = true;
        int r,c,minX=playerCol,minY=playerRow,maxX=playerCol,maxY=playerRow,Record1=0,Record2=0,t;
        char tmp;
        while(!q.isEmpty()){
            t = q.poll();
            r = t >>> 16;
            // Integer.MAX_VALUE>>>15 is 65535, the low 16-bit mask that recovers the column.
            c = t & (Integer.MAX_VALUE>>>15);
            tmp = Level_Map[r][c];
            // Only reachable cells are counted, so boxes or goals walled off from the start are
            // ignored; '+' counts as a goal because the player stands on one.
            switch(tmp){
                case '.':
                    ++Record2;
                    break;
                case '$':
                    ++Record1;
                    break;
                case '*':
                    ++Record1;
                    ++Record2;
                    break;
                case '+':
                    ++Record2;
                    break;
                default:break;
            }
            for(int i=0;i<4;i++){
                int tr = r+dr[i],tc = c+dc[i];
                // Every cell other than '_' and '#' is passable for the fill, boxes included, so
                // the area is what the player could reach if boxes were moved away.
                if(tr>=0&&tr<Level_Map.length&&tc>=0&&tc<Level_Map[0].length&&!Mark[tr][tc]&&(Level_Map[tr][tc]!='_'&&Level_Map[tr][tc]!='#')){
                    if(minX>tc)minX=tc;
                    if(minY>tr)minY=tr;
                    if(maxX<tc)maxX=tc;
                    if(maxY<tr)maxY=tr;
                    q.add(tr << 16 | tc);
                    Mark[tr][tc] = true;
                }
            }
        }
        // Reachable boxes must equal reachable goals, and there must be at least one.
        if(Record1!=Record2||Record1<1||Record2<1){
            Map0="";
            key=0;
            L_CRC_Num =-1;
            return;
        }
        /**-------------------------生成各种地图-----------------------------**/
        int W=2,H=2;
        // Bounding box of the reached cells plus one spare cell on each side: reached columns 2 to
        // 6 give 5 + 2 = 7 columns.
        W+=maxX-minX+1;//新地图可用宽度
        H+=maxY-minY+1;//新地图可用高度
        final char[][]Level_Map1=new char [H][W];
        final char[][]Level_Map2=new char [W][H];
        final char[][]Level_Map3=new char [H][W];
        final char[][]Level_Map4=new char [W][H];
        final char[][]Level_Map5=new char [H][W];
        final char[][]Level_Map6=new char [W][H];
        final char[][]Level_Map7=new char [H][W];
        final char[][]Level_Map8=new char [W][H];
        // Copies the bounding box starting at row 1, column 1 and turns unreached cells into '_';
        // border cells stay '\0' until the next line sets them to '_'.
        for(int cr=0;cr<maxY-minY+1;cr++)for(int cc=0;cc<maxX-minX+1;cc++)Level_Map1[1+cr][1+cc]=Mark[cr+minY][cc+minX]?Level_Map[cr+minY][cc+minX]:'_';//可行区域从1,1开始填充
        for(int cr=0;cr<H;cr++)for(int cc=0;cc<W;cc++)Level_Map1[cr][cc] = cr==0||cc==0||cr==H-1||cc==W-1?'_':Level_Map1[cr][cc];//赋予整个地图加上外层空余1格空间，所有空格皆为‘_’,完成目标一
        for(r=1;r<H-1;r++){
            for(c=1;c<W-1;c++) {
                // Each reached, non-wall cell turns every '_' among its eight neighbours into '#',
                // so the kept area becomes enclosed; only '_' changes, so reached cells keep their
                // content.
                if (Level_Map1[r][c] != '_' && Level_Map1[r][c] != '#') {
                    Level_Map1[r - 1][c] = Level_Map1[r - 1][c] == '_' ? '#' : Level_Map1[r - 1][c];
                    Level_Map1[r + 1][c] = Level_Map1[r + 1][c] == '_' ? '#' : Level_Map1[r + 1][c];
                    Level_Map1[r][c - 1] = Level_Map1[r][c - 1] == '_' ? '#' : Level_Map1[r][c - 1];
                    Level_Map1[r][c + 1] = Level_Map1[r][c + 1] == '_' ? '#' : Level_Map1[r][c + 1];
                    Level_Map1[r + 1][c - 1] = Level_Map1[r + 1][c - 1] == '_' ? '#' : Level_Map1[r + 1][c - 1];
                    Level_Map1[r + 1][c + 1] = Level_Map1[r + 1][c + 1] == '_' ? '#' : Level_Map1[r + 1][c + 1];
                    Level_Map1[r - 1][c - 1] = Level_Map1[r - 1][c - 1] == '_' ? '#' : Level_Map1[r - 1][c - 1];
                    Level_Map1[r - 1][c + 1] = Level_Map1[r - 1][c + 1] == '_' ? '#' : Level_Map1[r - 1][c + 1];
                }
            }
        }
        //完成目标二
        //生成其余7种旋转、翻转后的地图
        for(r=0;r<H;r++)
            for(c=0;c<W;c++) {
                // Map2 is Map1 turned 90° clockwise, Map3 turned 180°, Map4 turned 90°
                // counter-clockwise, Map5 mirrored left-right, Map6 reflected on the
                // anti-diagonal, Map7 flipped top-bottom and Map8 transposed; the even-numbered
                // ones swap width and height.
                Level_Map2[c][H-1-r] = Level_Map1[r][c];
                Level_Map3[H-1-r][W-1-c] = Level_Map1[r][c];
                Level_Map4[W-1-c][r] = Level_Map1[r][c];
                Level_Map5[r][W-1-c] = Level_Map1[r][c];
                Level_Map6[W-1-c][H-1-r] = Level_Map1[r][c];
                Level_Map7[H-1-r][c] = Level_Map1[r][c];
                Level_Map8[c][r] = Level_Map1[r][c];
            }

        // find Min
        final long [] allCrc = new long[]{0,0,0,0,0,0,0,0};
        allCrc[1]=getCRC32(cStr(Level_Map2));
        allCrc[2]=getCRC32(cStr(Level_Map3));
        allCrc[3]=getCRC32(cStr(Level_Map4));
        allCrc[4]=getCRC32(cStr(Level_Map5));
        allCrc[5]=getCRC32(cStr(Level_Map6));
        allCrc[6]=getCRC32(cStr(Level_Map7));
        allCrc[7]=getCRC32(cStr(Level_Map8));
        // Map0 always keeps the original orientation, even when another orientation supplies the
        // key.
        Map0 = cStr(Level_Map1);
        key = getCRC32(Map0);
        L_CRC_Num=0;
        // The strict comparison keeps the lower index on a tie: CRCs 900, 500 and 500 in slots 0
        // to 2 give key 500 and L_CRC_Num 1.
        for(int i=1;i<8;i++)if(key>allCrc[i]){
            key=allCrc[i];
            L_CRC_Num=i;
        }
    }

    /**
     * 把地图按行拼成字符串,行之间以'\n'分隔
     */
    private String cStr(final char [][]map){
        // Width comes from the first row, and rows are joined by '\n' with no trailing newline, so
        // a 2x3 grid gives 7 characters.
        StringBuilder sb=new StringBuilder("");
        for(int r=0;r<map.length;r++){
            for(int c=0;c<map[0].length;c++)sb.append(map[r][c]);
            if(r<map.length-1)sb.append('\n');
        }
        return sb.toString();
    }

	/**
	 * 更新Title、Author、Comment
	 */
	public boolean Updata923(String O_Title,String Author,String Comment) {
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		ContentValues  cv = new ContentValues(); 
		boolean result=false;
		try {
			cv.put("T_Author", Author);
			cv.put("T_Comment", Comment);
	        mSDB.update("G_Set", cv, "T_Title = ? AND T_Group < 3", new String[]{O_Title}); 
			result=true;
		} catch (Exception e) {
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * 更新L_Title,L_Author,L_Comment
	 */
	public boolean Updata923(long Key,String Title,String Author,String Comment) {
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		ContentValues  cv = new ContentValues(); 
		String L_Key=Long.toString(Key);
		int MaxCount = 0;
		try {
			cursor.close();
			// MaxCount is the number of G_Set rows with T_Group 2; exactly 12 limits the update to
			// levels with P_id below 34, and any other count to P_id below 36.
			cursor=mSDB.query("G_Set", null, "T_Group = 2", null, null, null, null);
			if(cursor.moveToNext()){
				MaxCount=cursor.getCount();
			}
			cv.put("L_Title", Title);
			cv.put("L_Author", Author);
			cv.put("L_Comment", Comment);
			if(MaxCount==12){
				mSDB.update("G_Level", cv, "L_Key = ? AND P_id < 34", new String[]{L_Key});
			}
			else{
				mSDB.update("G_Level", cv, "L_Key = ? AND P_id < 36", new String[]{L_Key});
			}
			// Returns true once the update ran, however many rows changed; an exception gives
			// false after finally closes the cursor.
			return true ;
		} catch (Exception e) {
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * 由原先旧版数据库升级刚面
	 */
	public int Updata923(){
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try {
            // Each column is added only when missing, so running this again on an upgraded
            // database returns 1. The first failed add stops the chain with -1 and keeps the
            // columns already added. Each NOT NULL column carries a default, which SQLite requires
            // when adding such a column.
            if(addField("G_State","P_Key_Num","INTEGER NOT NULL DEFAULT 0")<0){
                throw new Exception();
            }
            if(addField("G_State","L_thin_XSB","INTEGER NOT NULL DEFAULT 0")<0){
                throw new Exception();
            }
            if(addField("G_Level","L_thin_XSB","INTEGER NOT NULL DEFAULT 0")<0){
                throw new Exception();
            }
            if(addField("G_Level","L_Locked","INTEGER NOT NULL DEFAULT 0")<0){
                throw new Exception();
            }
            if(addField("G_Level","L_DateTime","TEXT NOT NULL DEFAULT ''")<0){
                throw new Exception();
            }
            if(addField("G_Level","L_Solved","INTEGER NOT NULL DEFAULT 0")<0){
                throw new Exception();
            }
            if(addField("G_Level","L_NO","INTEGER NOT NULL DEFAULT 0")<0){
                throw new Exception();
            }
		} catch (Exception e) {
			return -1;
		}finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return 1;
	}
	
	/**
	 * 检查G_Level下的表的CRC是否有推的方式,不修改原地图
	 */
	public boolean Check_CRC_ALL(){
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try{
			// One MyNode is reused, so its fields hold only the current row.
			MyNode my = new MyNode();
			cursor.close();
			cursor=mSDB.query("G_Level", null, null, null, null, null, null);
			while(cursor.moveToNext()){
				my.m_id  = cursor.getLong(cursor.getColumnIndex("L_id"));
				my.m_CRC = cursor.getLong(cursor.getColumnIndex("L_Key"));
				my.m_CRC_Num = cursor.getInt(cursor.getColumnIndex("L_Solution"));
				my.m_Map = cursor.getString(cursor.getColumnIndex("L_thin_XSB"));
                // mapNormalize overwrites key and L_CRC_Num, which the next line reads; a rejected
                // map yields 0 and -1, and these are written back like any other result.
                mapNormalize(my.m_Map);
				// Only rows whose stored key or orientation differ are rewritten; the first failed
				// write ends the method with false.
				if( my.m_CRC != key || my.m_CRC_Num != L_CRC_Num ){
					if(!set_CRC(my.m_id,key,L_CRC_Num)){
						throw new Exception();
					}
				}
			}
			cursor.close();
			// The second pass does the same for solved answers, keeping the key in P_Key and the
			// orientation in P_Key_Num.
			cursor=mSDB.query("G_State", null, "G_Solution = 1", null, null, null, null);
			while(cursor.moveToNext()){
				my.m_id  = cursor.getLong(cursor.getColumnIndex("S_id"));
				my.m_CRC = cursor.getLong(cursor.getColumnIndex("P_Key"));
				my.m_CRC_Num = cursor.getInt(cursor.getColumnIndex("P_Key_Num"));
				my.m_Map = cursor.getString(cursor.getColumnIndex("L_thin_XSB"));
                mapNormalize(my.m_Map);
				if( my.m_CRC != key || my.m_CRC_Num != L_CRC_Num ){
					if(!set_ans_CRC(my.m_id,key,L_CRC_Num)){
						throw new Exception();
					}
				}
			}
		}
		catch(Exception e){
			return false;
		}
		finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 检查并修复G_State的解答是否有误,(如果出错,则把有解改为无解)
	 */
	public void Check_Ans_ALL() {
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try {
			MyNode2 myNode2 = new MyNode2();
			Set<String> kept = new HashSet<String>(); //已保留的答案：P_Key,G_Moves,G_Pushs,S_CRC
			cursor.close();
			// All rows come from one cursor; any exception ends the scan quietly and keeps the
			// updates already made.
			cursor=mSDB.query("G_State", null, null, null, null, null, null);
			while(cursor.moveToNext()){
				myNode2.m_id 		 = cursor.getLong(cursor.getColumnIndex("S_id"));
				myNode2.m_Key 	 = cursor.getLong(cursor.getColumnIndex("P_Key"));
				myNode2.m_CRC		 = cursor.getLong(cursor.getColumnIndex("S_CRC"));
				myNode2.m_Solution = cursor.getInt(cursor.getColumnIndex("G_Solution"));
				myNode2.m_Moves = cursor.getInt(cursor.getColumnIndex("G_Moves"));
				myNode2.m_Pushs = cursor.getInt(cursor.getColumnIndex("G_Pushs"));
				myNode2.m_Map = cursor.getString(cursor.getColumnIndex("L_thin_XSB"));
				myNode2.m_Ans = cursor.getString(cursor.getColumnIndex("G_Ans"));
				// The group string joins P_Key, moves, pushes and S_CRC with commas, so answers
				// equal in all four share one entry in kept.
				String group = myNode2.m_Key+","+myNode2.m_Moves+","+myNode2.m_Pushs+","+myNode2.m_CRC;
				// Only rows marked solved are checked. A valid answer stays, and other solved rows
				// with the same key, moves, pushes and S_CRC are set to -1. The cursor still shows
				// those rows as solved, so a row of a group already kept is skipped. An invalid
				// answer gets -1 itself.
				if(myNode2.m_Solution==1&&!kept.contains(group)){
					if(isAnsOK(myNode2.m_Map,myNode2.m_Ans)){
						set_ans_Solution_Other(myNode2.m_id,myNode2.m_Key,myNode2.m_Moves,myNode2.m_Pushs,myNode2.m_CRC);
						kept.add(group);
					}
					else{
						set_ans_Solution(myNode2.m_id);
					}
				}
			}
		}
		catch(Exception e){
		}
		finally {
			if(cursor!=null){
				cursor.close();
			}
		}
	}
	
	/**
	 * 重新设置G_Level下的表的CRC的值
	 */
	public boolean set_CRC(long id,long CRC,int CRC_Num){
		// Writes the recomputed key and orientation to the G_Level row with this L_id; it returns
		// true unless something throws, even when no row matched.
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try{
			cursor.close();
			cursor=mSDB.rawQuery(" UPDATE G_Level "
					+ "SET L_Key = ?, L_Solution = ? "
					+ "WHERE L_id = ? ", 
					new String[] {Long.toString(CRC),Integer.toString(CRC_Num),Long.toString(id)});
			// Steps the cursor so the UPDATE runs, as in Set_L_Solved_All.
			while(cursor.moveToNext()){
			}
		}
		catch(Exception e){
			return false;
		}
		finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 重新设置G_State下的表的CRC的值
	 */
	public boolean set_ans_CRC(long id,long CRC,int CRC_Num){
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try{
			cursor.close();
			// Works like set_CRC for the G_State row with this S_id, writing P_Key and P_Key_Num.
			cursor=mSDB.rawQuery(" UPDATE G_State "
					+ "SET P_Key = ?, P_Key_Num = ? "
					+ "WHERE S_id = ? ", 
					new String[] {Long.toString(CRC),Integer.toString(CRC_Num),Long.toString(id)});
			while(cursor.moveToNext()){
			}
		}
		catch(Exception e){
			return false;
		}
		finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 重新设置G_State下的表的Solution的值
	 */
	public boolean set_ans_Solution(long id){
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try{
			cursor.close();
			// Marks one answer as failed; rows with a negative G_Solution match del_S_ALL's delete
			// condition.
			cursor=mSDB.rawQuery(" UPDATE G_State "
					+ "SET G_Solution = -1 "
					+ "WHERE S_id = ? ", 
					new String[] {Long.toString(id)});
			while(cursor.moveToNext()){
			}
		}
		catch(Exception e){
			return false;
		}
		finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 重新设置(除了this)G_State下的表的Solution的值
	 */
	public boolean set_ans_Solution_Other(long id,long Key,int Moves,int Pushs,long CRC){
		Cursor cursor = mSDB.rawQuery("PRAGMA synchronous=OFF",null); 
		try{
			cursor.close();
			// Sets every other solved row with the same key, moves, pushes and S_CRC to -1,
			// leaving row id as the only solved copy.
			cursor=mSDB.rawQuery(" UPDATE G_State "
					+ "SET G_Solution = -1 "
					+ "WHERE S_id != ? AND P_Key = ? AND G_Moves = ? AND G_Pushs = ? AND S_CRC = ? AND G_Solution = 1", 
					new String[] {Long.toString(id),Long.toString(Key),Integer.toString(Moves),
						Integer.toString(Pushs),Long.toString(CRC)});
			while(cursor.moveToNext()){
			}
		}
		catch(Exception e){
			return false;
		}
		finally {
			if(cursor!=null){
				cursor.close();
			}
		}
		return true;
	}
	
	/**
	 * 进行一次小小的解答检查,无法排除游戏机制修改的解答
	 */
	public boolean isAnsOK(String Map,String Ans){
		/**-------------------------处理字符串-----------------------------**/
		final String[] lines;
		final int width;
		try{
			// Parses the map as mapNormalize does, but keeps the whole grid and counts every box
			// and goal, reachable or not.
			lines = Map.split("\r\n|\n\r|\n");
			width = lines[0].length();
		}
		catch(Exception e){
			return false;
		}
		final char[][]Level_Map = new char [lines.length][width];
		int playerNumber=0;
		int Row=0,Col=0,playerRow = -1,playerCol = -1;
		// Rebox counts boxes, Regoal counts goals including the one under '+', and Rereward counts
		// boxes already on goals; the replay adjusts Rereward as boxes enter and leave goals.
		int Rebox=0,Regoal=0,Rereward=0; //判断解答可行的数据
		for(char c;Row<Level_Map.length;Row++){
			Col=lines[Row].length();
			for(int col=0;col<Level_Map[0].length;col++){
				c=col<Col?lines[Row].charAt(col):'_';//'_'为空格
				switch(c){
					case '@':
						++playerNumber;
						playerRow = Row ;
						playerCol = col ;
						break;
					case '+':
						++Regoal;
						++playerNumber;
						playerRow = Row ;
						playerCol = col ;
						break;
					case '_':
						break;
					case '#':
						break;
					case '.':
						++Regoal;
						break;
					case '$':
						++Rebox;
						break;
					case '*':
						++Rebox;
						++Regoal;
						++Rereward;
						break;
					default:
						c='-';  // '-' 为地板
						break;
				}
				Level_Map[Row][col]=c;
			}
		}
		// Replay needs exactly one player and as many goals as boxes.
		if(playerNumber!=1||Regoal!=Rebox){
			return false;
		}

		/**-------------------------对解答进行破译-----------------------------**/
		len = Ans.length();
		pushed = false;
		for(int i=0;i<len;i++){
			// Lowercase letters are walks and uppercase letters are pushes; u, r, d and l map to
			// dir 2, 3, 4 and 1, and the capitals add 4. Any other character is skipped.
			switch(Ans.charAt(i)){
				case 'U':
					dir=6;
					break;
				case 'u':
					dir=2;
					break;
				case 'R':
					dir=7;
					break;
				case 'r':
					dir=3;
					break;
				case 'D':
					dir=8;
					break;
				case 'd':
					dir=4;
					break;
				case 'L':
					dir=5;
					break;
				case 'l':
					dir=1;
					break;
				default:continue;
			}
			// A walk may only enter floor or an empty goal, so stepping into a box without a
			// capital letter fails.
			if(dir<5){
				row = playerRow + dr2[dir];
				col = playerCol + dc2[dir];
				if(row<0||col<0||row>=Level_Map.length||col>=Level_Map[0].length)return false;
				if(!(Level_Map[row][col]=='-'||Level_Map[row][col]=='.'))return false;
				row2 = -1;
				col2 = -1;
			}
			else{
				// For a push, (row,col) is the box next to the player and (row2,col2) the cell
				// beyond it: 'R' from (2,1) gives dir 7, the box at (2,2) and the destination
				// (2,3).
				row = playerRow + dr2[dir-4];
				col = playerCol + dc2[dir-4];
				row2 = playerRow + dr2[dir];
				col2 = playerCol + dc2[dir];						
				if(row<0||col<0||row2<0||col2<0||row>=Level_Map.length||col>=Level_Map[0].length||row2>=Level_Map.length||col2>=Level_Map[0].length)return false;
				// The destination must be floor or an empty goal and the near cell must hold '$'
				// or '*', so pushing two boxes in a row or a box into a wall fails.
				if(!((Level_Map[row2][col2]=='-'||Level_Map[row2][col2]=='.')
						&&(Level_Map[row][col]=='$'||Level_Map[row][col]=='*')))return false;
				pushed = true;
			}
			if( dir > 4 ){
				// A box landing on a goal raises Rereward; if the player then stands on '+', the
				// box has left a goal and Rereward drops.
				if(Level_Map[row2][col2]=='-'){
					Level_Map[row2][col2]='$';
				}
				else{
					Level_Map[row2][col2]='*';
					++Rereward;
				}
				Level_Map[row ][col ]=Level_Map[row ][col ]=='$'?'@':'+';
				if(Level_Map[row][col]=='+')--Rereward;
			}
			else Level_Map[row ][col ]=Level_Map[row ][col ]=='-'?'@':'+';
			// The vacated cell goes back to floor or goal, depending on whether the player stood
			// on a goal.
			Level_Map[playerRow][playerCol]=Level_Map[playerRow][playerCol]=='@'?'-':'.';
			playerRow = row;
			playerCol = col;
		}
		// Passes only when at least one push happened and every goal ends up covered; moves after
		// the last push are still replayed and can make it fail.
		return pushed&&Regoal==Rereward;
	}
	
	
	/**
	 * 关闭数据库 
	 */
	public void closeDataBase() {
		// Does nothing when no database was ever opened.
		if (mSDB != null) {
			mSDB.close();
		}
	}

	/**
	 * 打开数据库
	 */
	public boolean openDataBase() {
		if (mSDB != null && mSDB.isOpen()) {
			return true; //旋转屏幕后沿用仍打开的库
		}
		// openOrCreateDatabase creates the file when it is missing; any failure leaves mSDB null,
		// so the method returns false.
		try {
			mSDB = SQLiteDatabase.openOrCreateDatabase(DATABASE_PATH + dbName,
					null);
		} catch (Exception e) {
			mSDB = null; //打不开时抛出异常，而不是返回 null
		}
		return mSDB != null;
	}

	/**
	 * Stores the given context on every call, even when the instance already exists; creating the
	 * instance does not open the database.
	 */
	public static mySQLite getInstance(Context context){
		my_Context = context;
		if(m_SQL==null){
			m_SQL = new mySQLite();
		}
		return m_SQL;
	}
	
}

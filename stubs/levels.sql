-- Stand-in, not the game: the level database that the game (another program, not rebuilt here)
-- leaves at <external storage>/推箱快手/DataBase/BoxMan.db, with its tables as they are before
-- the 9.23 update, only the columns that this app reads, and a few made-up rows.
-- Build one with (comments here hold no semicolon, Launch splits on it): sqlite3 FILE < stubs/levels.sql
CREATE TABLE G_Set (T_id INTEGER PRIMARY KEY, T_Title TEXT, T_Author TEXT, T_Comment TEXT, T_Group INTEGER);
CREATE TABLE G_Level (L_id INTEGER PRIMARY KEY, P_id INTEGER, L_Key INTEGER, L_Solution INTEGER,
	L_thin_XSB TEXT, L_Title TEXT, L_Author TEXT, L_Comment TEXT);
CREATE TABLE G_State (S_id INTEGER PRIMARY KEY, P_id INTEGER, P_Key INTEGER, S_CRC INTEGER,
	G_Solution INTEGER, G_Moves INTEGER, G_Pushs INTEGER, L_thin_XSB TEXT, G_Ans TEXT);

-- Built-in sets (T_Group below 3), titled as in src/main/assets/Inf_ALL.txt, and one user set.
INSERT INTO G_Set VALUES (1, '入门', '', '', 1);
INSERT INTO G_Set VALUES (2, '进阶', '', '', 2);
INSERT INTO G_Set VALUES (40, '我的关卡', '玩家', '', 3);

-- Levels with stale keys. Level 4 is the user's mirrored copy of level 1.
INSERT INTO G_Level VALUES (1, 1, 111, 0, '#####
#@$.#
#####', '', '', '');
INSERT INTO G_Level VALUES (2, 1, 222, 0, '######
#@-$.#
######', '', '', '');
INSERT INTO G_Level VALUES (3, 2, 333, 0, '#####
#.--#
#$--#
#@--#
#####', '', '', '');
INSERT INTO G_Level VALUES (4, 40, 444, 0, '#####
#.$@#
#####', '我的第一关', '玩家', '');

-- States: one valid answer stored twice, a wrong answer, an unsolved state whose P_id has no
-- level, and an unsolved state of level 3.
INSERT INTO G_State VALUES (1, 1, 111, 1466425173, 1, 1, 1, '#####
#@$.#
#####', 'R');
INSERT INTO G_State VALUES (2, 1, 111, 1466425173, 1, 1, 1, '#####
#@$.#
#####', 'R');
INSERT INTO G_State VALUES (3, 2, 222, 234096268, 1, 2, 1, '######
#@-$.#
######', 'lR');
INSERT INTO G_State VALUES (4, 99, 999, 0, 0, 0, 0, '#####
#@$.#
#####', '');
INSERT INTO G_State VALUES (5, 3, 333, 0, 0, 0, 0, '#####
#.--#
#$--#
#@--#
#####', '');

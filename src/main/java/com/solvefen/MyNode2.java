package com.solvefen;

/**
 * Plain holder for a stored map with its move, push and answer fields.
 */
class MyNode2 {

	String m_Map = null;
	long m_id;
	long m_CRC;
	long m_Key; //入库时，标志号
	int m_Moves;
	int m_Pushs;
	int m_Solution; //0 未知，1 有解，-1 无解，2 答案 （或正确答案），-2 错误答案 (或冗余解答)
	String m_Ans = null;
	
}

/*
 * Plain holder pairing a map string with its id and CRC values.
 */
package com.solvefen;

class MyNode {

	String m_Map = null;
	long m_id;
	int m_CRC_Num;
	long m_CRC;
	
}

package com.velvotor.matrixvpn.models;

/**
 * One city row of a premium country: a premium server and its latency and usage, with the same fields as a free city row.
 */
public class Cities_Server_List_Pojo_Premium extends Cities_Server_List_Pojo_Free {
}

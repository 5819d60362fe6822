package com.velvotor.matrixvpn.models;

import java.util.ArrayList;

/**
 * The cached premium server list, as Gson reads it back from its JSON array.
 */
public class Premium_Model_From_Api extends ArrayList<Premium_Servers> {
}

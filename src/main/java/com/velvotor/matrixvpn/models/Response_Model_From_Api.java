package com.velvotor.matrixvpn.models;

import java.util.ArrayList;

/**
 * The cached free server list, as Gson reads it back from its JSON array.
 */
public class Response_Model_From_Api extends ArrayList<Response_Pojo> {
}

package org.vv.carrefour;

import java.util.ArrayList;
import java.util.List;

import org.vv.vo.Poster;

/** 
 * @Title: Commons.java 
 * @Package org.vv.carrefour 
 * @Description: 公用参数
 */
public class Commons {
	/* 主界面海报数据 */
	public static List<Poster> poster = new ArrayList<Poster>();

}

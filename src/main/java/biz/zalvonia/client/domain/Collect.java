/*
 * Plain data holder for one locally stored favourite. It links the local record id to the server
 * id, a local favourite category and a code for the kind of item saved.
 */
package biz.zalvonia.client.domain;

/**
 * 本地收藏实体
 *  
 */
public class Collect {
	private int id;// 本地记录id
	private String name;// 名称
	/**
	 * A long, kept separate from the int local id.
	 */
	private long realId;// 服务器上的id
	/**
	 * An Integer, so it may be null when no category is set.
	 */
	private Integer categoryId;// 本地收藏分类id
	private String categoryName;// 收藏分类名称
	private int who;// 0:公司 1:展会 2:产品

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getRealId() {
		return realId;
	}

	public void setRealId(long realId) {
		this.realId = realId;
	}

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public void setWho(int who) {
		this.who = who;
	}
}

/*
 * Mutable holder for one news navigation bar entry: a local record id, a display name, the
 * server's news category id kept in link, and the position used to order the bar.
 */
package biz.zalvonia.client.domain;

/**
 * 新闻导航栏实体
 *  
 */
public class NewsNavigatorBean {
	private Long id;// 本地记录id
	private String name;// 导航栏名称
	private String link;// 服务器上的新闻分类id
	private Integer navigatorOrder;// 显示顺序

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public Integer getNavigatorOrder() {
		return navigatorOrder;
	}

	public void setNavigatorOrder(Integer navigatorOrder) {
		this.navigatorOrder = navigatorOrder;
	}
}

/*
 * Setters store their values unchanged, and toString prints all fifteen fields in one fixed order,
 * which the pay test matches word for word.
 */
package com.u8.sdk;

/** Stand-in for the U8 SDK's payment request: holds what the game sets, shown by toString. */
public class PayParams {
    private int buyNum;
    private int coinNum;
    private String extension;
    private String orderID;
    private int price;
    private String productId;
    private String productName;
    private String productDesc;
    private String roleId;
    private int roleLevel;
    private String roleName;
    private String serverId;
    private String serverName;
    private String vip;
    private String payNotifyUrl;

    public void setBuyNum(int buyNum) { this.buyNum = buyNum; }
    public void setCoinNum(int coinNum) { this.coinNum = coinNum; }
    public void setExtension(String extension) { this.extension = extension; }
    public void setOrderID(String orderID) { this.orderID = orderID; }
    public void setPrice(int price) { this.price = price; }
    public void setProductId(String productId) { this.productId = productId; }
    public void setProductName(String productName) { this.productName = productName; }
    public void setProductDesc(String productDesc) { this.productDesc = productDesc; }
    public void setRoleId(String roleId) { this.roleId = roleId; }
    public void setRoleLevel(int roleLevel) { this.roleLevel = roleLevel; }
    public void setRoleName(String roleName) { this.roleName = roleName; }
    public void setServerId(String serverId) { this.serverId = serverId; }
    public void setServerName(String serverName) { this.serverName = serverName; }
    public void setVip(String vip) { this.vip = vip; }
    public void setPayNotifyUrl(String payNotifyUrl) { this.payNotifyUrl = payNotifyUrl; }

    @Override
    public String toString() {
        return "price=" + price + " buyNum=" + buyNum + " coinNum=" + coinNum + " productId=" + productId
                + " productName=" + productName + " productDesc=" + productDesc + " orderID=" + orderID
                + " extension=" + extension + " roleId=" + roleId + " roleName=" + roleName
                + " roleLevel=" + roleLevel + " serverId=" + serverId + " serverName=" + serverName
                + " vip=" + vip + " payNotifyUrl=" + payNotifyUrl;
    }
}

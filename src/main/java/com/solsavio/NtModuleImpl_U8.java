/*
 * Backend that connects the Unity bridge to the U8 SDK. Startup reports the channel code, while
 * login, logout and payment are scheduled on the main thread through the SDK. Game events become
 * role data submissions. Inputs are JSON strings from Unity; a missing key or wrong type raises
 * JSONException, which each method only prints, so that call is dropped. SwitchAccount reuses the
 * logout path, and exit goes through the SDK when the SDK supports it, otherwise through a local
 * confirm dialog.
 */
package com.solsavio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Process;
import android.util.Log;

import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.plugin.U8Pay;
import com.u8.sdk.plugin.U8User;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class NtModuleImpl_U8 extends NtModuleImpl {
	@Override
	public void AppStartup(String msgContent) {
		super.AppStartup(msgContent);
		// The channel code is sent under both ChannelCode and ChannelLab to GameInit.onAppStartup.
		int appChannelCode = U8SDK.getInstance().getCurrChannel();
		try {
			JSONObject obj = new JSONObject();
			obj.put("ChannelCode", appChannelCode);
			obj.put("ChannelLab", appChannelCode);
			UnityPlayer.UnitySendMessage("GameInit", "onAppStartup", obj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void AuthLogin(String msgContent) {
		super.AuthLogin(msgContent);
		U8SDK.getInstance().runOnMainThread(new Runnable(){
			@Override
			public void run() {  // 在主线程执行
				U8User.getInstance().login();
			}
		});
	}
	@Override
	public void AuthLogout(String msgContent) {
		super.AuthLogout(msgContent);
		Log.i("Unity", "begin doLogout");
		// When the SDK has no logout, login is started again instead.
		if (U8User.getInstance().isSupport("logout")) {  // 注销sdk
			U8SDK.getInstance().runOnMainThread(new Runnable(){
				@Override
				public void run() {  // 在主线程执行
					U8User.getInstance().logout();
				}
			});
		} else {  // 没有注销接口，重新登录
			U8SDK.getInstance().runOnMainThread(new Runnable(){
				@Override
				public void run() {  // 在主线程执行
					U8User.getInstance().login();
				}
			});
		}
	}
	@Override
	public void SwitchAccount(String msgContent) {
		super.SwitchAccount(msgContent);
		// Switching account takes exactly the logout path, which means a fresh login when logout
		// is unsupported.
		AuthLogout(msgContent);
	}
	@Override
	public void BuyProduct(String json) {
		super.BuyProduct(json);
		// Parsing happens inside the main-thread task, so malformed JSON shows up only in the log
		// and the pay call is skipped.
		U8SDK.getInstance().runOnMainThread(new Runnable(){
			@Override
			public void run() { 
				try {
					JSONObject obj = new JSONObject(json);
					PayParams params = new PayParams();

					int totalAmount = obj.getInt("Mount");// 总价，单位分
					String itemName = obj.getString("ItemName");// 商品名
					int buyNum = obj.getInt("Count");// 购买的数量
					String productId = obj.getString("ProductId");// 商品ID
					String chargePoint = obj.getString("ChargePoint");
					String order = obj.getString("Order");// 订单号
					String extension = obj.getString("Extension");// 扩展参数
					String url = obj.getString("Url");// 回调地址
					String roleId = obj.getString("RoleId");// 角色ID
					int roleLevel = obj.getInt("RoleLevel");// 角色等级
					String roleName = obj.getString("RoleName");// 角色名称
					String serverId = obj.getString("serverId");// 服务器ID
					String serverName = obj.getString("serverName");// 服务器名称
					String vip = obj.getString("VipLevel");// vip等级
					
					// The Count value from the JSON goes to the coin number, while the item count
					// is fixed at 1.
					params.setBuyNum(1);//  购买商品的数量
					params.setCoinNum(buyNum);// 游戏币的数量
					params.setExtension(extension);// 透传参数
					params.setOrderID(order);// 订单号
					// Mount is in fen, and integer division turns it into whole yuan, dropping any
					// remainder: 650 becomes 6.
					params.setPrice(totalAmount/100);// 总价格，单位：元
					params.setProductId(productId); // 商品ID
					params.setProductName(itemName); // 商品名
					params.setProductDesc(chargePoint); // 商品描述
					params.setRoleId(roleId); // 角色ID
					params.setRoleLevel(roleLevel); // 角色等级 
					params.setRoleName(roleName); // 角色名
					params.setServerId(serverId);// 服务器ID
					params.setServerName(serverName);// 服务器名
					params.setVip(vip); // vip等级
					params.setPayNotifyUrl(url); // 支付结果回调地址
					U8Pay.getInstance().pay(params);// 调用支付接口
				} catch (JSONException e) {
					Log.i("Unity", "call pay Error:" +e.getMessage());
					e.printStackTrace();
				}
			}
		});		
	}
	
	@Override
	public void GetProductData(String json) {
		super.GetProductData(json);
	}
	/**
	 * All seven keys are required. roleLevel and roleCTime are read as strings, and roleCTime must
	 * be a decimal number, or Long.parseLong throws a NumberFormatException that this catch does
	 * not handle. An empty role name is replaced by a default.
	 */
	private void SubmitExtraData(JSONObject obj, int dataType){
		Log.w("Unity", "DoSetDataType: "+dataType);
		UserExtraData extraData = new UserExtraData();
		extraData.setDataType(dataType);  // 1.进入下一个场景  2.角色创建完成  3.进入游戏（选完角色点击进入游戏）  4.等级提升  5.退出游戏
		try {
			String roleID = obj.getString("roleId");
			String roleName = obj.getString("roleName");
			String roleLevel = obj.getString("roleLevel");
			int  goldMoney= obj.getInt("roleGoldMoney");  // 角色元宝
			String  zoneName= obj.getString("zoneName");
			int  gameServerID= obj.getInt("zoneId");
			String  roleCreateTime= obj.getString("roleCTime");
			
			if(roleName.isEmpty())
			{
				roleName="星河玩家";
			}
			
			extraData.setRoleID(roleID);
			extraData.setRoleName(roleName);
			extraData.setRoleLevel(roleLevel);
			extraData.setServerID(gameServerID);
			extraData.setServerName(zoneName);
			extraData.setMoneyNum(goldMoney);
			extraData.setRoleCreateTime(Long.parseLong(roleCreateTime));  // 角色创建时间戳
			// Only level-up submissions, type 4, carry the current time as the level-up time.
			if(4 == dataType){
				extraData.setRoleLevelUpTime(System.currentTimeMillis());  // 当是提升角色等级是单独传的值，其他情况不用管
			}
			U8User.getInstance().submitExtraData(extraData);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void GameEvent(String json) {
		super.GameEvent(json);
		try {
			JSONObject obj = new JSONObject(json);
			// A step with no matching case is ignored.
			String step = obj.getString("step");
			
			// 提交角色数据
			switch (step) {
			case "ExitGame":  //退出游戏
				// 5.退出游戏
				SubmitExtraData(obj,5);
				break;
			case "CreateRole":  //创建角色
				// 2.角色创建完成
				int count=obj.getInt("CreateCount");
				// CreateRole submits type 2 only when CreateCount is positive, then falls through
				// to LevelUp and also submits type 4; with CreateCount 0 only type 4 is sent.
				if(count > 0)
				{
					SubmitExtraData(obj,2);
				}
				// 继续提交等级数据
			case "LevelUp":
				// 4.等级提升
				SubmitExtraData(obj,4);
				break;
			case "EnterGame":
				// 3.进入游戏（选完角色点击进入游戏）
				SubmitExtraData(obj,3);
				break;
			case "SelectServer":
				// 1.进入下一个场景
				SubmitExtraData(obj,1);
				break;
			default:
				break;
			}
		
		} catch (JSONException e) {
			e.printStackTrace();
		}	
	}
	@Override
	public void showExitDialog() {
		super.showExitDialog();
		// Without SDK exit support, confirming the local dialog finishes the activity and then
		// kills the process.
		if (U8User.getInstance().isSupport("exit")) {  // 使用SDK的退出接口
			U8User.getInstance().exit();
		} else {
			Log.i("Unity", "exit2");
			AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
			builder.setTitle("确定退出？");  //提示退出界面
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					UnityPlayer.currentActivity.finish();
					Process.killProcess(Process.myPid());
				}
			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

	@Override
	public void reinitialize() {
		super.reinitialize();
	}
}

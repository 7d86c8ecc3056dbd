package core.ui.ad;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.garvinor.core.res.Ids;

import core.CoreConfig;
import core.util.StringUtils;

import java.util.ArrayList;

/**
 * Builds one AdMob banner view, inserts it into a container and loads it once; later loads only
 * move the same view between containers.
 */
public class AdBanner {
	/**
	 * Defaults are a smart banner, test mode off, no extra test devices, and auto load on, so the
	 * first load may fall back to the default container.
	 */
	public AdBanner() {
		setTestMode(false);
		setLoaded(false);
		setTestDevices(new String[0]);
		setAdSize(AdSize.SMART_BANNER);
		setAutoLoad(true);
	}
	/**
	 * Getter de atributo
	 * @return AdView
	 */
	private AdView getAdView() {
		return adView;
	}
	/**
	 * Setter de atributo
	 * @param adView
	 */
	private void setAdView(AdView adView) {
		this.adView = adView;
	}
	/**
	 * Getter de atributo
	 * @return AdSize
	 */
	private AdSize getAdSize() {
		return adSize;
	}
	/**
	 * Setter de atributo
	 * @param adSize
	 * @return AdBanner
	 */
	public AdBanner setAdSize(AdSize adSize) {
		this.adSize = adSize;
		return this;
	}
	/**
	 * Needs CoreConfig.context and an ad unit id set beforehand; the size and id are fixed when
	 * the view is created.
	 */
	private void createAdView() {
		AdView adView = new AdView(CoreConfig.context);
		adView.setAdSize(getAdSize());
		adView.setAdUnitId(getAdUnitId());
		setAdView(adView);
	}
	/**
	 * In test mode the emulator is always registered as a test device, followed by every id from
	 * addTestDevices.
	 */
	private void createAdRequest() {
		AdRequest.Builder adb = new AdRequest.Builder();
		if (isTestMode()) {
			adb.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
			for (String id : getTestDevices()) {
				adb.addTestDevice(id);
			}
		}
		setAdRequest(adb.build());
	}
	/**
	 * Getter de atributo
	 * @return String
	 */
	private String getAdUnitId() {
		return adUnitId;
	}
	/**
	 * Setter de atributo
	 * @param adUnitId
	 * @return AdBanner
	 */
	public AdBanner setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
		return this;
	}
	/**
	 * Setter de atributo
	 * @param testDeviceIds
	 * @return AdBanner
	 */
	public AdBanner setTestDeviceIds(int[] testDeviceIds) {
		return setAdUnitId(StringUtils.fromShiftedCodes(testDeviceIds));
	}
	
	/**
	 * Getter de atributo
	 * @return ViewGroup
	 */
	private ViewGroup getContainer() {
		return container;
	}
	/**
	 * Setter de atributo
	 * @param container
	 * @return AdBanner
	 */
	public AdBanner setContainer(ViewGroup container) {
		this.container = container;
		return this;
	}
	private ViewGroup container;
	private ViewGroup previousContainer;
	private AdRequest adRequest;
	/**
	 * Getter de atributo
	 * @return AdRequest
	 */
	private AdRequest getAdRequest() {
		return adRequest;
	}
	/**
	 * Setter de atributo
	 * @param adRequest
	 */
	private void setAdRequest(AdRequest adRequest) {
		this.adRequest = adRequest;
	}
	private boolean testMode;
	private boolean disabled;
	/**
	 * Getter de atributo
	 * @return boolean
	 */
	private boolean isTestMode() {
		return testMode;
	}
	/**
	 * Setter de atributo
	 * @param testMode
	 * @return AdBanner
	 */
	public AdBanner setTestMode(boolean testMode) {
		this.testMode = testMode;
		return this;
	}
	/**
	 * Detaching first keeps the view from having two parents, which addView would reject; the
	 * container is then recorded so the next detach can find it.
	 */
	private AdBanner attachToContainer() {
		detach();
		getContainer().addView(getAdView());
		setPreviousContainer(getContainer());
		return this;
	}
	/**
	 * Desassocia o objeto de quaisquer view's
	 * @return AdBanner
	 */
	public AdBanner detach() {
		try {
			if (getPreviousContainer() != null) {
				getPreviousContainer().removeView(getAdView());
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (getAdView() != null && getAdView().getParent() != null) {
			((ViewGroup)getAdView().getParent()).removeView(getAdView());
		}
		return this;
	}
	/**
	 * Faz o carregamento dos banners
	 * @return AdBanner
	 */
	public AdBanner load() {
		try {
			performLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	private void log(String msg) {
		if (isLogEnabled()) {
			Log.d("core.ui.ad.AdMob",msg);
		}
	}
	/**
	 * A disabled banner does nothing. The default container id is applied only on the first call,
	 * and only when neither an id nor a container was given.
	 */
	private AdBanner performLoad() {
		if (isDisabled()) return this;
		if (isAutoLoad()) {
			if (getContainerId() == 0 && getContainer() == null) {
				setContainerId(defaultContainerId);
			}
			setAutoLoad(false);
		}
		
		// A container id is resolved against the current activity on every call. When the view is
		// missing, loading is skipped and the loaded state is unchanged.
		if (getContainerId() > 0) {
			View foundAdContainer = ((Activity)CoreConfig.context).findViewById(getContainerId());
			if (foundAdContainer == null) {
				log("View não encontrada, carregamento ignorado");
				return this;
			}
			setContainer((ViewGroup)foundAdContainer);
		}
		// After the first successful load no new request is made; the existing view is only
		// reattached.
		if (isLoaded()) {
			return attachToContainer();
		}
		// The view is added before the request is built and loaded, and the loaded flag is set
		// before loadAd, so a failure inside loadAd still counts as loaded.
		createAdView();
		getContainer().addView(getAdView());
		createAdRequest();
		setPreviousContainer(getContainer());
		setLoaded(true);
		getAdView().loadAd(getAdRequest());
		return this;
	}
	/**
	 * Setter de atributo
	 * @param disabled
	 * @return AdBanner
	 */
	public AdBanner setDisabled(boolean disabled) {
		this.disabled = disabled;
		return this;
	}
	/**
	 * Getter de atributo
	 * @return boolean
	 */
	private boolean isDisabled() {
		return disabled;
	}
	
	private boolean loaded;
	/**
	 * Getter de atributo
	 * @return boolean
	 */
	private boolean isLoaded() {
		return loaded;
	}
	/**
	 * Setter de atributo
	 * @param loaded
	 */
	private void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	/**
	 * Getter de atributo
	 * @return ViewGroup
	 */
	private ViewGroup getPreviousContainer() {
		return previousContainer;
	}
	/**
	 * Setter de atributo
	 * @param previousContainer
	 */
	private void setPreviousContainer(ViewGroup previousContainer) {
		this.previousContainer = previousContainer;
	}
	/**
	 * Lifecycle calls do nothing when no view exists yet; every exception is ignored.
	 */
	public void resume() {
		try {
			getAdView().resume();
		} catch (Exception e) {}
	}
	public void destroy() {
		try {
			getAdView().destroy();
		} catch (Exception e) {}
	}
	public void pause() {
		try {
			getAdView().pause();
		} catch (Exception e) {}
	}
	private String[] testDevices;
	/**
	 * Getter de atributo
	 * @return String[]
	 */
	private String[] getTestDevices() {
		return testDevices;
	}
	/**
	 * Setter de atributo
	 * @param testDevices
	 */
	private void setTestDevices(String[] testDevices) {
		this.testDevices = testDevices;
	}
	/**
	 * Adiciona códigos de dispositivos de teste
	 * @param devices códigos de dispositivos
	 * @return AdBanner
	 */
	public AdBanner addTestDevices(String... devices) {
		// Appends to the current list instead of replacing it; duplicates are kept.
		ArrayList<String> list = new ArrayList<String>();
		for (String device : getTestDevices()) {
			list.add(device);
		}
		for (String device : devices) {
			list.add(device);
		}
		setTestDevices(list.toArray(new String[0]));
		return this;
	}
	/**
	 * Used only when auto load runs and no container was set.
	 */
	private int defaultContainerId = Ids.coreViewGroupAd;
	private int containerId;
	/**
	 * Getter de atributo
	 * @return int
	 */
	private int getContainerId() {
		return containerId;
	}
	/**
	 * Setter de atributo
	 * @param containerId
	 */
	private void setContainerId(int containerId) {
		this.containerId = containerId;
	}
	private boolean logEnabled;
	/**
	 * Getter de atributo
	 * @return boolean
	 */
	private boolean isLogEnabled() {
		return logEnabled;
	}
	
	private AdView adView;
	private String adUnitId;
	private AdSize adSize;
	private boolean autoLoad;
	
	/**
	 * Getter de atributo
	 * @return boolean
	 */
	private boolean isAutoLoad() {
		return autoLoad;
	}
	/**
	 * Setter de atributo
	 * @param autoLoad
	 */
	private void setAutoLoad(boolean autoLoad) {
		this.autoLoad = autoLoad;
	}
	
}

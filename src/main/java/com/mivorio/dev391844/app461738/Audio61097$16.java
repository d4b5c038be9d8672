package com.mivorio.dev391844.app461738;

final class Audio61097$16 implements PageFetchTask.Listener
{
	final Audio61097 activity;
	final AudioItem item;

	Audio61097$16(Audio61097 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onPageFetched(PageFetchResult result)
	{
		activity.handleFetchedPage(item, result);
	}

	@Override
	public void onFetchResult(String adUrl, int resultCode)
	{
		// Only result codes -3 and -1 store the URL. Any other code leaves the activity's adUrl
		// unchanged.
		switch (resultCode) {
		case -3:
		case -1:
			activity.adUrl = adUrl;
			break;
		default:
			break;
		}
	}
}

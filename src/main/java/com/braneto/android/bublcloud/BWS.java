/*
 * Gson data classes for the cloud web service, grouped under one holder. Calibration types model
 * the upload-form, request and response bodies, including error decoding and mapping error codes
 * to messages. Album and CloudMedia describe shared media, and Album turns ready items into Media
 * through ExperiencesProvider and BublStorage. MediaInfo picks which equirect rendition to
 * download based on the GPU texture limit.
 */
package com.braneto.android.bublcloud;

import android.content.Context;

import bolts.Continuation;
import bolts.Task;

import com.braneto.android.R;
import com.braneto.android.calibration.model.CameraCalibration;
import com.braneto.android.renderer.gl.Texture;
import com.braneto.android.storage.BublStorage;
import com.braneto.android.storage.CloudProvider;
import com.braneto.android.storage.ExperiencesProvider;
import com.braneto.android.storage.Media;
import com.braneto.android.storage.MediaList;
import com.braneto.android.util.BublUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BWS {
	/**
	 * Serializable, so these objects and their subclasses can be put in Intents or Bundles.
	 */
	public static class Obj implements Serializable
	{
		public String uuid;
	}
	
	public static class Calibration extends Obj
	{
		public static class Error extends Obj 
		{
			public int code;
			public String title;
			public String detail;

			public Error(int code, String title, String detail) {
				this.code = code;
				this.title = title;
				this.detail = detail;
			}

			/**
			 * Never returns an error object built by this method's own fallbacks with missing
			 * text. Null input gives code 0. Unparseable JSON gives code 1 with the raw text as
			 * detail, so the server message is kept.
			 */
			public static Error fromJson(String errorJsonDetails)
			{
				Error ret = null;
				if (errorJsonDetails == null)
				{
					ret = new Error (0, "Error", "Error");
				}
				else
				{
					try
					{
						Gson gson = new Gson();
						ret = gson.fromJson(errorJsonDetails, Error.class);
					}
					catch (Exception e)
					{
						ret = new Error(1, "Error", errorJsonDetails);
					}
				}

				return ret;
			}

			public String localizedErrorDescription(Context context)
			{
				int errorDescriptionId;
				// Codes 2 and 4 to 7 map to the features message, 3 to lighting. Any other code,
				// including the fallback 0 and 1 from fromJson, gets the general message.
				switch (this.code)
				{
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
						errorDescriptionId = R.string.calibration_upload_process_error_features;
						break;

					case 3:
						errorDescriptionId = R.string.calibration_upload_process_error_lighting;
						break;

					default:
						errorDescriptionId = R.string.calibration_upload_process_error_general;
				}

				return context.getString(errorDescriptionId);
			}
		}
		
		public static class UploadForm extends Obj
		{
			/**
			 * Handles both response shapes: the form wrapped in an upload_form-style object or
			 * given at top level. The getters read the inner copy when it is present.
			 */
			private UploadForm uploadForm;
			private String url;
			private Map<String, String> fields;
			@SerializedName("form_fields") private Map<String, String> formFields;
			
			public String getUrl() 
			{
				return uploadForm != null ? uploadForm.url : url;
			}
			
			public Map<String, String> getFormFields() 
			{
				if (uploadForm != null)
				{
					// Prefers fields over form_fields, since the service may use either key.
					return uploadForm.fields != null ? uploadForm.fields : uploadForm.formFields;
				}
				else
				{
					return fields != null ? fields : formFields;
				}
			}
		}
		
		public static class Response extends Obj
		{
			public String mac_address;
			public String id;
			public String href;
			/**
			 * Kept as a raw map rather than a typed class.
			 */
			public Map<String, Object> calibration; //Json structure of the calibration data
			public List<Error> errors; //Error messages from the request
		}
		
		public static class Request extends Obj
		{
			public static class Image extends Obj
			{
				public String url;
				public String mimeType;
				public String hdrExposure;

				public Image (String url, String mimeType, String hdrExposure)
				{
					this.url = url;
					this.mimeType = mimeType;
					this.hdrExposure = hdrExposure;
				}
			}
			
			public static class CalibrationImage extends Obj
			{
				public List<Image> images;
			}
			
			public CalibrationImage calibration;
		}
	}
	
	public static class AmazonS3Form extends Obj
	{
		public String url;
		public Map<String, String> fields;
	}
	
	public static class Album extends Obj
	{
		private String id;
		private String share_url;
		private String url;
		private Owner owner;
		private List<CloudMedia> 		media_objects;
		private MediaList<Media> 		mediaList;
		
		public void setMediaList(MediaList<Media> list)
		{
			this.mediaList = list;
		}
		public MediaList<Media> getMediaList()
		{
			return mediaList;
		}
		
		public List<Media> getMediaObjects (Context context)
		{
			final List<Media> mediaObjects = new ArrayList<Media> ();
			// Ready items become experience Media via the shared ExperiencesProvider. Items whose
			// equirect flag is not found in its data default to equirect.
			for (CloudMedia media : media_objects)
			{
				if (media.isReady())
				{
					ExperiencesProvider experiencesProvider = (ExperiencesProvider)BublStorage.sharedInstance().getProvider(ExperiencesProvider.ProviderType);
					Media ret = ExperiencesProvider.createExperienceMedia (experiencesProvider, media);
					
					mediaObjects.add(ret);
					boolean isEquirect = BublUtil.coalesce(experiencesProvider.bwsExperienceEquirectData().get(ret.getUUID()), true);
					ret.setEquirect(isEquirect);
				}
				
				CloudProvider.getProvider(context)
				.getMedia(UUID.fromString(media.uuid))
				.onSuccess(new Continuation<Media, Object>() {
					@Override
					public Object then(Task<Media> task) throws Exception {
						Media media = task.getResult();
						mediaObjects.add(media);
						return null;
					}
					
				});
			}

			return mediaObjects;
		}

		public String getUrl()
		{
			return url;
		}
		public String getShareUrl()
		{
			return share_url;
		}
		public UUID getUUID()
		{
			// Throws IllegalArgumentException if id is not in UUID form.
			return UUID.fromString(id);
		}
		public String getTitle()
		{
			// Falls back from name to username to an empty string, so the title is never null when
			// an owner is present.
			String ret = owner.name;
			if (ret == null) ret = owner.username;
			if (ret == null) ret = "";
			return ret;
		}

		public static class Owner extends Obj
		{
			private String about;
			private String image_url;
			private String id;
			private String name;
			private String username;
			private String profile_url;
		}
	}
	
	public static class CloudMedia extends Obj
	{
		public Number created_at;
		public Number created;
		public String type;
		public String media_type;
		public String title;
		public String description;
		public String status;
		public MediaInfo media;
		public List<MediaInfo.ObjectInfo> previews;
		public Author author;
		public String url;
		public BWSCalibration calibration;
		public String format;
		public String duration;
		public Settings settings;
		public boolean isReady() { return status.equals("ready"); }
		/**
		 * Uses media_type when present, else the older type field.
		 */
		public boolean isPhoto() { return (media_type != null ? media_type : type).equals("photo"); }
	}

	public static class BWSCalibration
	{
		public CameraCalibration calibration;
	}

	public static class Settings
	{
		public boolean inversion;
	}

	public static class Author extends Obj
	{
		public String image_url;
		public String name;
	}

	public static class MediaInfo extends Obj
	{
		public static class ObjectInfo extends Obj
		{
			public String url;
			public Number width;
			public Number height;
		}

		public List<ObjectInfo> equirect;
		public List<ObjectInfo> multiplex;
		public List<ObjectInfo> thumbnail;

		/**
		 * Photos get the smallest rendition whose width is at least the max texture size. With a
		 * max of 4096 and widths 8192, 4096, 2048, ret starts at 8192 and switches to 4096, and
		 * 2048 is skipped as too small. Other media take the first entry. The result is null when
		 * there is no equirect list.
		 */
		public ObjectInfo getOptimalEquirect (Media media)
		{
			ObjectInfo ret = null;
			if (equirect != null)
			{
				if (media.getMediaType() == Media.TypePhoto)
				{
					// Smallest equirect that is still at least the maximum texture size
					for (ObjectInfo obj : equirect)
					{
						if (ret == null || ((obj.width.intValue() >= Texture.getMaxTexSize()) && (obj.width.intValue() < ret.width.intValue())))
							ret = obj;
					}
				} else if (equirect.size() > 0)
					ret = equirect.get(0);
			}
			return ret;
		}
	}
}

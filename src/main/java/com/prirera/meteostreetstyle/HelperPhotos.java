/*
 * Sets up the process-wide Universal Image Loader singleton with memory and disk caching and shows
 * remote images in ImageViews. The constructor configures and initialises the loader. getImage
 * then appends the HelperRequest query tail to the URL and passes it to the loader, with display
 * options rebuilt on every call.
 */
package com.prirera.meteostreetstyle;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class HelperPhotos {
	Context parent_context;
	HelperRequest helper_request;
    public ImageLoader imageLoader; 
    ImageLoaderConfiguration config;
    DisplayImageOptions options;
    
    /**
     * getImage reads this each time it builds its options, so a change takes effect on the next
     * call. True clears the view before the new image arrives.
     */
    public boolean resetImage = true;
	
	/**
	 * Each construction calls init on the same shared ImageLoader. The configuration uses three
	 * download threads below normal priority, FIFO queueing, 13% of app memory for the memory
	 * cache and an unlimited disk cache in the app cache directory.
	 */
	public HelperPhotos(Context context) {
		parent_context = context;
		helper_request = new HelperRequest(parent_context);
		
		// Инициализация менеджера по работе с фоточками
    	imageLoader = ImageLoader.getInstance();
    	
    	// Определяет путь на диске для кэша фоточек
    	File cacheDir = StorageUtils.getCacheDirectory(parent_context);
    	
    	// Создаем конфигурационный объект
    	config = new ImageLoaderConfiguration.Builder(parent_context)
		.memoryCacheExtraOptions(480, 800)
		.threadPoolSize(3)
		.threadPriority(Thread.NORM_PRIORITY - 2)
		.tasksProcessingOrder(QueueProcessingType.FIFO)
		
		 // Размер кэша в памяти 13%
		.memoryCacheSizePercentage(13)
		
		.diskCache(new UnlimitedDiskCache(cacheDir))
		// Максимальное число файлов на диске
		.diskCacheFileCount(100)
		
		// Как генерится имя файла на диске
		.diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
		
		.imageDownloader(new BaseImageDownloader(parent_context))
			
		.imageDecoder(new BaseImageDecoder(true))
			
		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
		.build();
		
		// Передаем конфигурацию в инициализацию
		imageLoader.init(config);   	
	    	
	}
	
	public void getImage(String url, ImageView imageView) {
		// The tail holds zone, version and user ID, and the full string is also the cache key. Its
		// hash names the disk file, so a change in any of those values gives a new key and the
		// image is fetched again.
		String s = url+helper_request.getParamsLink();
		
		// Настраивание параметров отрисовки фоточек
        options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        		// Убирать предыдущее изображение с экрана или нет
        		.resetViewBeforeLoading(resetImage)
        		.displayer(new FadeInBitmapDisplayer(150))
        		.cacheInMemory(true)
        		.cacheOnDisk(true)
        		.build();
        imageLoader.displayImage(s, imageView, options);	    	    
	}

}

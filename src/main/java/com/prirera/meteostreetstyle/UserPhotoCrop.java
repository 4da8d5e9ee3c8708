/*
 * Lets the user choose a square part of a photo and saves it as profile/temp.jpg under the app's
 * files directory. onCreate starts either an ACTION_PICK image chooser or UserPhotoForm, depending
 * on the "resource" extra. onActivityResult loads the returned image into the Image field, turns
 * it upright and then to portrait, and passes its size to the UserPhotoView overlay. A tap on the
 * button or the overlay maps the overlay frame's position into image pixels, writes that square as
 * a JPEG and finishes with RESULT_OK. A cancel or an unreadable image finishes without setting a
 * result.
 */
package com.prirera.meteostreetstyle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserPhotoCrop extends Activity implements View.OnClickListener  {
  /**
   * The bitmap that is shown and later cropped. Each new activity result recycles the previous one
   * before replacing it.
   */
  Bitmap Image = null;
  Helper helper;
  ImageButton btPhoto;
  ImageView imgPhoto;
  private UserPhotoView photo;
  File directory;
  /**
   * These request codes tell onActivityResult where to find the image: the returned intent's data,
   * or a fixed file.
   */
  static final int RESULT_GET_IMAGE = 1;
  static final int CAMERA_RESULT = 2;
  
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.user_photo_form);
    helper = new Helper(this);
    photo = (UserPhotoView)findViewById(R.id.Photo);
    imgPhoto = (ImageView) findViewById(R.id.imgPhoto);
    
    btPhoto = (ImageButton) findViewById(R.id.btPhoto);  
    btPhoto.setOnClickListener(this);
    btPhoto.setImageResource(android.R.drawable.ic_menu_crop);

    createDirectory();
    
    Intent data = getIntent();
    
    // A missing extra is treated as empty, so any value other than "galery" takes the
    // UserPhotoForm path.
    String src = data.getStringExtra("resource");
    if (src==null) src = "";
    
    if (src.equals("galery")) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        photoPickerIntent.setType("image/*");
        
        startActivityForResult(photoPickerIntent, RESULT_GET_IMAGE);
    } else {
        // After RESULT_OK for this request, the image is read from profile/temp.jpg. The crop is
        // later saved to the same path, so it overwrites its own source.
        Intent cameraIntent =  new Intent(this, UserPhotoForm.class);
        startActivityForResult(cameraIntent, CAMERA_RESULT);
    }
  }
  
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 
    
    if (Image != null) {
      clearBitmap(Image);
    }
    Image = null;
    
    if (resultCode == Activity.RESULT_OK) {
      Uri selectedImage = null;
      int rotateAngle = 0;

      switch(requestCode) {
        case RESULT_GET_IMAGE:
          selectedImage = imageReturnedIntent.getData();
          // Only picked images get the stored orientation; the file from the other path is used as
          // decoded.
          rotateAngle = GetRotateAngle(selectedImage);
          break;
          
        case CAMERA_RESULT:
          selectedImage = Uri.fromFile(new File(getFilesDir().getAbsolutePath() + "/profile/" , "temp.jpg"));
          break;
      }

      // The image is decoded shrunk first, to limit memory before its size is known.
      Image = readBitmap(selectedImage, 3);
      // An image that cannot be opened closes this screen as a cancel does, with a message.
      if (Image == null) {
        Toast.makeText(this, R.string.errors_common_error, Toast.LENGTH_LONG).show();
        finish();
        return;
      }
      // small images are reloaded without downsampling
      if ((Image.getHeight()*2)<800) Image = readBitmap(selectedImage, 1);
      // the gallery's stored orientation turns the image upright
      if (rotateAngle != 0) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotateAngle);
        Image = Bitmap.createBitmap(Image, 0, 0, Image.getWidth(), Image.getHeight(), matrix, true);
      }
      
      setImage(Image, requestCode);
      
    } else {
      if (Image != null) {
        clearBitmap(Image);
      }  
      finish();
    }  
  }
  
  
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.Photo:
      case R.id.btPhoto:
        // save new photo
        try {
          String iconsStoragePath = getFilesDir().getAbsolutePath() + "/profile/";
          File sdIconStorageDir = new File(iconsStoragePath);
          if(!sdIconStorageDir.exists()){
            sdIconStorageDir.mkdirs();
          }				
          File Photo = new File(iconsStoragePath + "temp.jpg");
          // The old file is removed before cropping. If cropFile throws, setResult and finish are
          // skipped, so the screen stays open and shows the exception message.
          if (Photo.exists()) Photo.delete();
          
          cropFile(Image, Photo, photo.getFramingRect());
          
          // Only RESULT_OK is returned; the saved file's path is not put into the intent.
          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }					
        break;	
    }
  }

  
  /**
   * Landscape images are turned 90 degrees so the shown image is always portrait. cropFile relies
   * on this: its square side, about 80% of the width, then never exceeds the height.
   */
  private void setImage(Bitmap img, int requestCode) {
    int width_image = img.getWidth();
    int height_image = img.getHeight();

    if (width_image > height_image) {
      Matrix matrix = new Matrix();
      matrix.postRotate(90);
      Image = Bitmap.createBitmap(img, 0, 0, width_image, height_image, matrix, true);
    }
    // The overlay scales this size to the display width to set the limits the frame can be dragged
    // within.
    photo.setSizeImage(Image.getWidth(), Image.getHeight());
    imgPhoto.setImageBitmap(Image);
  } 
  
  private void cropFile(Bitmap in, File out, Rect rect) {
    
    try {
      int width_image = in.getWidth();
      int height_image = in.getHeight();

      int width_display = imgPhoto.getWidth();
      int height_display = imgPhoto.getHeight();
      
      // Both factors come to image width over view width, because the image height at view scale
      // is width_display*aspect. For example, a 720-wide image in a 1080-wide view gives 0.667, so
      // a frame offset of 108 becomes pixel 72.
      float aspect = height_image / (float)width_image;
      
      float scale_width = width_image / (float)width_display;
      float scale_height = height_image  / (width_display*aspect);

      int left = Math.round(photo.getPositionX()*scale_width);
      int top = Math.round(photo.getPositionY()*scale_height);
      
      // Integer division drops the remainder before the 20% is taken: 720 gives 720 - 7*20 = 580.
      // The overlay sizes its frame from the display width the same way.
      int dstWidth = width_image - (width_image/100) * 20;
      int dstHeight = dstWidth;
      // That square can be a little larger than the frame's share of the image: it is kept inside the image.
      left = Math.min(left, width_image - dstWidth);
      top = Math.min(top, height_image - dstHeight);

      Bitmap outb = Bitmap.createBitmap(in, left, top, dstWidth, dstHeight);

      FileOutputStream os = new FileOutputStream(out);
      // The crop is written at quality 100, and the in-memory copy is recycled as soon as it is
      // written.
      outb.compress(Bitmap.CompressFormat.JPEG, 100, os);
      clearBitmap(outb);
      
      os.flush();
      os.close();
    } catch (Exception e) {
      e.printStackTrace();
      // the caller reports it and sets no result
      throw new RuntimeException(e);
    }
  }  
 
  
  /**
   * Reads the MediaStore ORIENTATION column for the image; returns 0 when the query gives no
   * cursor, no row or no such column.
   */
  private int GetRotateAngle(Uri imageUri) {
    int rotateAngle = 0;
    
    String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
    Cursor cursor = getContentResolver().query(imageUri, columns, null, null, null);
    if (cursor != null) {
      int orientationColumnIndex = cursor.getColumnIndex(columns[1]);
      if (cursor.moveToFirst() && orientationColumnIndex >= 0)
        rotateAngle = cursor.getInt(orientationColumnIndex);
      cursor.close();
    }    
    return rotateAngle;
  }
  
  
  /**
   * sampleSize is the inSampleSize: 1 decodes full size, larger values shrink each side.
   */
  public Bitmap readBitmap(Uri selectedImage, int sampleSize) {
    Bitmap bm = null; 
    BitmapFactory.Options options = new BitmapFactory.Options(); 
    options.inSampleSize = sampleSize; 
    
    AssetFileDescriptor fileDescriptor = null;
    try {
      // If the file cannot be opened, the descriptor stays null and null is returned. The finally
      // block decodes only when opening succeeded.
      fileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      try {
        if (fileDescriptor != null) {
          // The result is null if the content cannot be decoded as an image, which
          // onActivityResult treats as an error.
          bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
          fileDescriptor.close();
        }
      } catch (IOException e) {
        e.printStackTrace(); 
      }
    }
    return bm;
  }
  
  
  /**
   * The bitmap must not be drawn or read after this call, and a null argument throws.
   */
  public static void clearBitmap(Bitmap bm) {
    bm.recycle();
    System.gc();
  } 
  
  
  /**
   * A "tourist" folder is made in the shared Pictures directory on each start, and a failed mkdirs
   * is ignored.
   */
  private void createDirectory() {
    directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tourist");
    if(!directory.exists()) {
        directory.mkdirs();
    }
  }
  
}

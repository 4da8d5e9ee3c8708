package com.prirera.meteostreetstyle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HelperDialog extends DialogFragment implements DialogInterface.OnClickListener  {
	// Классы диалогов
	final int COMPLAINTS_CHANGE = 1;
	final int EXIT_MAIN = 2;
	final int DELETE_PHOTO = 3;
	final int NEW_VERSION = 4;
	final int DATE_SET = 5;
	// Аргументы, необходимые в зависисмости от формы устройства
	Bundle args;
	
	// Поле выбора даты
	DatePicker datePicker;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Получаем аргументы входа
    	args = getArguments();	
    	// создаем объект билдер диалога
    	AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
    	.setTitle(args.getString("title"))
    	.setPositiveButton(args.getString("positive", getResources().getString(R.string.dialog_yes)), this);
    	
    	// Если диалог того которого используется для разных жалоб - то тогда список
    	if (args.getInt("class")==COMPLAINTS_CHANGE) {
    		String[] text = args.getStringArray("text");
    		adb.setSingleChoiceItems(text, 0, this);
    	// Если не такой диалог - то просто сообщение
    	} else {
    		adb.setMessage(args.getString("message"));
    	}
    	
    	// Если нужна кнопка Отмена
    	if (args.getInt("isNegative", 1) ==1) {
    		adb.setNegativeButton(args.getString("negative", getResources().getString(R.string.dialog_no)), this);
    	}
    	// если нужна кнопка Неизвестно-Что
    	if (args.getInt("isNeutral", 0) ==1) {
    		adb.setNeutralButton(args.getString("neutral", getResources().getString(R.string.dialog_cancel)), this);
    	}
    	
    	// Если был выбор даты
    	if (args.getInt("isDateTime", 0) ==1) {    	
	    	// Забрасываем все в поле
	    	LayoutInflater inflater = getActivity().getLayoutInflater();
	    	LinearLayout view = (LinearLayout)inflater.inflate(R.layout.datetime_dialog, null); 	    	
	    	datePicker = (DatePicker) view.findViewById(R.id.datePicker);
	    	
	    	// Максимальная дата - сегодняшний день
	    	datePicker.setMaxDate(new Date().getTime());
	    	
	    	// Минимальная дата - 23.12.2014
	    	Calendar calendar_min = Calendar.getInstance();
	        calendar_min.set(2014, Calendar.DECEMBER, 23, 0, 0, 0);
	    	datePicker.setMinDate(calendar_min.getTimeInMillis());
	    	
	    	// Берем сегодняшню дату или дату из переданной строки
	    	Calendar calendar = Calendar.getInstance();
	    	String currentDateTime = args.getString("currentDateTime", "");   	
	    	if (!currentDateTime.equals("")) {
	    		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    		Date date = null;
	    		try {date = dateFormat.parse(currentDateTime);}
			    catch (ParseException e) {Log.d("MAS", e.getMessage());}
				if (date != null) {
					calendar.setTime(date);
				}
	    	}
	    	// Ставим дату в поле выбора
	    	int year = calendar.get(Calendar.YEAR);
	    	int month = calendar.get(Calendar.MONTH);
	    	int day = calendar.get(Calendar.DAY_OF_MONTH);
	    	datePicker.updateDate(year, month, day);
	    	
	    	// Ставим созданное и заполненное поле в форму
	    	adb.setView(view);
	    }
    	
    	// создаем диалог
    	return adb.create();
	}
	
	
	// обработчик нажатий
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// записываем уникальные переменные
		String id =  args.getString("id");
		
		// получаем класс - для общего элемента
		int classes = args.getInt("class");
		
		//Определяем нажатую кнопку
		switch (which) {
	        case Dialog.BUTTON_POSITIVE:
	        	// смотря какой класс
	        	switch (classes) {
	        	
	        	// смена жалобы на картинке
	        	case (COMPLAINTS_CHANGE):
	        		ListView lv = ((AlertDialog) dialog).getListView();
	        		((PhotoInfo) getActivity()).changeComplaint(lv.getCheckedItemPosition());
	        		break;
	        	
	        	// Выход из приложения
	        	case (EXIT_MAIN):	        		
	        		getActivity().finish();
	        		break;
	        	
	        	// Удаление фото
	        	case (DELETE_PHOTO):
	        		((PhotoInfo) getActivity()).deletePhoto(id);
	        		break;
	        	
	        	case (NEW_VERSION):
	        		// Переход в магазин приложений - обновить
	        		final Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
	        		final Intent goIntent = new Intent(Intent.ACTION_VIEW, uri);
					try {startActivity(goIntent);} 
					
					// Если приложения магазина нет - открываем страницу в браузере
				    catch (final ActivityNotFoundException e) {
				        startActivity(new Intent(Intent.ACTION_VIEW,
				        Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName())));}
		
		        	break;
		        	
	        	case (DATE_SET):
	        		String date = datePicker.getYear()+"-"+((datePicker.getMonth()+1 < 10) ? "0"+(datePicker.getMonth()+1) : datePicker.getMonth()+1)+"-"+((datePicker.getDayOfMonth() < 10) ? "0"+datePicker.getDayOfMonth() : datePicker.getDayOfMonth());
                    Main fragment = ((Main) ((FragmentActivity) getActivity()).getSupportFragmentManager()
                            .findFragmentById(R.id.content_frame));
                    // Установить значение даты
                    fragment.setDate(date);
	        		break;
	        	}
	            break;
	    }
		
	}
	
		
	// Обработчик закрытия
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
		
	// Обработчик отмены
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

}

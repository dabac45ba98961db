select i.id, i.name, i.price from t_item i
where i.order_id = {orderId}
order by i.name

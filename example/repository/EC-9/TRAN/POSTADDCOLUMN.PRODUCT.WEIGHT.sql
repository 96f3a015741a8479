-- EC-9: weight of the existing products.
UPDATE PRODUCT SET WEIGHT = 0 WHERE WEIGHT IS NULL;
